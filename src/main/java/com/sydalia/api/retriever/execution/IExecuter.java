package com.sydalia.api.retriever.execution;

/**
 * Runs a retriever query against one datasource of a product; ExecutersCache makes one of each
 * class that executers.xml names, with the class's public no-argument constructor.
 */
public interface IExecuter
{
}
