package com.sydalia.api.pwdataload;

/**
 * The log contexts (logger names) of the PW data loader.
 */
public interface LoggerContextInterface
{
	String PW_DATA_LOAD_CONTEXT = "com.sydalia.api.pwdataload";
	String FILE_HANDLER_CONTEXT = "com.sydalia.api.pwdataload.files";
}
