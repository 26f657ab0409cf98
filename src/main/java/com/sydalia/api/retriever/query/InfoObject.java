package com.sydalia.api.retriever.query;

/**
 * A piece of a retriever query's description that each request gets its own copy of.
 */
public abstract class InfoObject
{
	/**
	 * @return a copy that can be changed without changing this one
	 */
	public abstract InfoObject createCopy();

	/**
	 * @return a readable text of this object, each line starting with indent blanks
	 */
	public abstract String dump(int indent);
}
