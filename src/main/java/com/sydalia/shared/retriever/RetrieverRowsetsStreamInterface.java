package com.sydalia.shared.retriever;

import java.util.HashMap;

/**
 * Receives a retriever answer as RetrieverRowsetsStreamHandler parses it: each rowset, each row of it,
 * and each error block (of a rowset and of the whole answer).
 */
public interface RetrieverRowsetsStreamInterface
{
	/**
	 * @param id the id of the query whose rowset starts
	 */
	public void setNextRowset(String id) throws Exception;

	/**
	 * @param row the column values of the row by column name (the map is reused for the next row)
	 * @param rownum the number of the row in its rowset
	 * @param filled true for a row made by holes filling
	 */
	public void setNextRow(HashMap<String, String> row, int rownum, boolean filled) throws Exception;

	/**
	 * @param code the error code, 0 for none
	 * @param description the error description
	 * @param externalCode the SQL error code, 0 if none
	 * @param externalDescription the SQL error message
	 */
	public void setErrorBlock(int code, String description, int externalCode, String externalDescription) throws Exception;
}
