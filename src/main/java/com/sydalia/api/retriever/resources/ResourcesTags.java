package com.sydalia.api.retriever.resources;

/**
 * Resources related defs
 * 
 */

public class ResourcesTags
{
	/** constant tag for representation in resource file */
	public static final String	CONSTANT					= "constant";

	/** key for internal flag: whether to use full name instead of local name */
	public static final String FULL_NAME_INDICATION				= "use-full-name";		

	/** key for padding alias ids */
	public static final String	PAD_ALIAS					= "pad-alias";

	/** key for data source column in resource file and in resource logic */
	public static final String	SOURCE						= "source";
	
	/** key for left source column - used on join */
	public static final String	JOIN_LEFT_SOURCE			= "join-left-source";
	
	/** key for right source column - used on join */
	public static final String	JOIN_RIGHT_SOURCE			= "join-right-source";

	/** key for predicate key in resource file */
	public static final String	KEY							= "key";

	/** key for predicate value in resource file */
	public static final String	VALUE						= "value";

	/** predicate clause in resource file */
	public static final String	CLAUSE						= "clause";

	/** predicate operation in resource file */
	public static final String	PREDICATE_OPERATION			= "op";

	/** container for predicates in resource file */
	public static final String	PREDICATES					= "predicates";

	/** container for predicate in resource file */
	public static final String	PREDICATE					= "predicate";

	/** container for right operand in join */
	public static final String	RIGHT_OPERAND			= "right";

	/** container for left operand in join */
	public static final String	LEFT_OPERAND			= "left";

	/** php key: joker value */
	public static final String	JOKER_VALUE					= "all";

	/** php key: Work Type value */
	public static final String	WORK_TYPE_VALUE				= "26";

	/** php key: Work Type column name */
	public static final String	WORK_TYPE_LOG_NAME			= "WORK_TYPE";

	/** fact-type a.k.a table in resource file */
	public static final String	SIMPLE_TABLE				= "fact-type";

	/** sap function in resource file */
	public static final String	SAP_FUNCTION				= "sap-function";

	/** query element in resource file and outside file */
	public static final String	QUERY						= "query";

	/** query relation clause in resource file */
	public static final String	QUERY_RELATION				= "relation";

	/** query relation operation in resource file */
	public static final String	QUERY_RELATION_OPERATION	= "op";

	/** direction in ordering in resource file */
	public static final String	ORDER_DIRECTION				= "direction";

	/** query logic clause in resource file */
	public static final String	QUERY_LOGIC					= "query-logic";

	/** data-source clause in resource file */
	public static final String	DATA_SOURCE					= "data-source";

	/** value for PW data source tag */
	public static final String	PW_DATA_SOURCE_VALUE		= "PW";

	/** value for SAP data source tag */
	public static final String	SAP_DATA_SOURCE_VALUE		= "SAP";

	/** resource logic clause in resource and query XML files */
	public static final String	RESOURCE_LOGIC				= "resource-logic";

	/** always-used clause in resource and query XML files */
	public static final String	ALWAYS_USED					= "always-used";

	/** date formatters in XML files */
	public static final String	FORMATTERS					= "formatters";

	/** single formatter in XML files */
	public static final String	FORMATTER					= "formatter";

	/** date formatter type in XML files */
	public static final String	FORMATER_TYPE				= "type";

	/** holes formatter type in XML files */
	public static final String	FORMATER_TYPE_HOLES			= "holes";

	/** topN formatter type in XML files */
	public static final String	FORMATER_TYPE_TOPN			= "topN";

	/** sort formatter type in XML files */
	public static final String	FORMATER_TYPE_SORT			= "sort";

	/** filter formatter type in XML files */
	public static final String	FORMATER_TYPE_FILTER		= "filter";

	/** holes formatter column in XML files */
	public static final String	FORMATER_HOLES_COLUMN		= "column";

	/** holes formatter dups definition in XML files */
	public static final String	FORMATER_HOLES_DUP			= "duplicates";

	/** holes formatter dups value type in XML files */
	public static final String	FORMATER_HOLES_DUP_VALUE	= "fill-value";

	/** holes formatter unit datatype in XML files */
	public static final String	FORMATER_HOLES_UNIT_TYPE	= "unit-datatype";

	
	/** section of select in query logic */
	public static final String	QUERY_SELECT_SECTION		= "select";

	/** type of selection - columns or rows */
	public static final String	QUERY_SELECT_TYPE			= "type";
			
	/** section of filter in query logic */
	public static final String	QUERY_FILTER_SECTION		= "filter";

	/** section of ordering in query logic */
	public static final String	QUERY_ORDERING_SECTION		= "ordering";

	/** section of grouping in query logic */
	public static final String	QUERY_GROUPING_SECTION		= "grouping";

	/** section of havings in query logic */
	public static final String	QUERY_HAVING_SECTION		= "having";

	/** section of joins in query logic */
	public static final String	QUERY_JOIN_SECTION			= "joins";

	/** name of WHERE clause in resource logic, for clause handling */
	public static final String	RESLOGIC_WHERE_CLAUSE		= "where";
	
	/** name of HAVING clause in resource logic, for clause handling */
	public static final String	RESLOGIC_HAVING_CLAUSE		= "having";
	
	/** name of ON clause in resource logic, for clause handling */
	public static final String	RESLOGIC_ON_CLAUSE			= "on";
	
	/** id of WHERE clause in resource logic */
	public static final int		RESLOGIC_WHERE_ID			= 1;
	
	/** id of HAVING clause in resource logic */
	public static final int		RESLOGIC_HAVING_ID			= 2;
	
	/** id of ON clause in resource logic */
	public static final int		RESLOGIC_ON_ID				= 3;

	/** query boolean operator and value in resource file */
	public static final String	QUERY_OPER_AND				= "and";

	/** single query to be used in unified mode */
	public static final String	QUERY_OPER_SINGLE			= "single";

	/** id clause in resource file */
	public static final String	ID							= "id";

	/** product clause in resource file */
	public static final String	PRODUCT_ID					= "product";

	/** description clause in resource file */
	public static final String	DESCRIPTION					= "desc";

	/** user clause in resource file */
	public static final String	USER						= "user";

	/** sphere clause in resource file */
	public static final String	SPHERE						= "sphere";

	/** entity clause in resource file */
	public static final String	ENTITY						= "entity";

	/** method clause in resource file */
	public static final String	METHOD						= "method";

	/** entity wildcard type */
	public static final String	ENTITY_WILDCARD				= "*";

	/** file name clause in resource file */
	public static final String	FILE_NAME					= "file-name";

	/** requests clause in resource file */
	public static final String	REQUESTS					= "requests";

	/** request clause in resource file */
	public static final String	REQUEST						= "request";

	/** parameters clause in resource file */
	public static final String	PARAMETERS					= "parameters";

	/** product-specific stuff clause in resource file */
	public static final String	EXTERNAL					= "external";

	/** referral clause in resource file */
	public static final String	CATEGORY					= "referral";

	/** columns clause in resource file */
	public static final String	COLUMNS						= "columns";

	/** column clause in resource file */
	public static final String	COLUMN						= "column";

	/** context clause in resource file */
	public static final String	CONTEXT						= "context";

	/** filter clause in resource file */
	public static final String	FILTER						= "filter";

	/** navigation path clause in resource file */
	public static final String	NAVIGATION_PATH				= "navigation";

	/** sort clause in resource file */
	public static final String	SORT						= "sort";
	
	/** time-frame operation in resource file - from/to */
	public static final String	TIME_FRAME					= "time-frame";

	/** start time-frame value in resource file */
	public static final String	START_TIME_FRAME			= "from";

	/** end time-frame value in resource file - from/to */
	public static final String	END_TIME_FRAME				= "to";

	/** 1 slice or time period clause in resource file */
	public static final String	SUMMARY_LEVEL				= "summary-level";
	
	/** 1 slice recurrent */
	public static final String	SUMMARY_LEVEL_SLICE			= "T";
	
	/** hourly */
	public static final String	SUMMARY_LEVEL_HOUR			= "H";
	
	/** daily */
	public static final String	SUMMARY_LEVEL_DAY			= "D";
	
	/** monthly */
	public static final String	SUMMARY_LEVEL_MONTH			= "M";

	/** OLAP format clause in resource file */
	public static final String	FORMATERS_PARAMS			= "format-parameters";

	/** Display format clause in resource file */
	public static final String	DISPLAY						= "display";

	/** Maximum result rows available clause in resource file */
	public static final String	MAX_ROWS					= "max-rows";

	/** equal operation in resource file */
	public static final String	OP_EQ_STR					= "eq";

	/** equal value in resource file: =. used in predicates, natspaces etc */
	public static final String	OP_EQ_VAL					= "=";

	/** not equal operation in resource file */
	public static final String	OP_NEQ_STR					= "neq";

	/** not equal value in resource file: <> */
	public static final String	OP_NEQ_VAL					= "<>";

	/** greater than operation in resource file */
	public static final String	OP_GT_STR					= "gt";

	/** greater than value in resource file: > */
	public static final String	OP_GT_VAL					= ">";

	/** greater than or equal operation in resource file */
	public static final String	OP_GE_STR					= "ge";

	/** greater than or equal value in resource file: >= */
	public static final String	OP_GE_VAL					= ">=";

	/** less than operation in resource file */
	public static final String	OP_LT_STR					= "lt";

	/** less than value in resource file: < */
	public static final String	OP_LT_VAL					= "<";

	/** less than or equal operation in resource file */
	public static final String	OP_LE_STR					= "le";

	/** less than or equal value in resource file: <= */
	public static final String	OP_LE_VAL					= "<=";

	/** like operation in resource file */
	public static final String	OP_LK_STR					= "lk";

	/** like value in resource file: like */
	public static final String	OP_LK_VAL					= "like";

	/** not like operation in resource file */
	public static final String	OP_NLK_STR					= "nlk";

	/** not like value in resource file: not like */
	public static final String	OP_NLK_VAL					= "not like";

	/** in operation in resource file */
	public static final String	OP_IN_STR					= "in";

	/** in value in resource file: in */
	public static final String	OP_IN_VAL					= "in";

	/** not in operation name in resource file */
	public static final String	OP_NIN_STR					= "nin";

	/** not in operation value in resource file */
	public static final String	OP_NIN_VAL					= "not in";

	/** is null operation */
	public static final String	OP_IS_NULL					= "is null";
	
	/** is not null operation */
	public static final String	OP_IS_NOT_NULL				= "is not null";
	
	/** Whether to include equals in open boundaries */
	public static final String	INCLUDE_EQUALS				= "include-equals";
	
	/** unified mode instance id */
	public static final String INSTANCE_ID 					= "INSTANCE_ID";
	
	/**
	 * Named DBSERVER but its value is "SERVER_NAME", so a search for the string will not find this
	 * constant by name.
	 */
	public static final String DBSERVER 					= "SERVER_NAME";
	
	/**
	 * Named SAP_SID but its value is "INSTANCE_NAME"; look it up by value, not by the constant's
	 * name.
	 */
	public static final String SAP_SID 						= "INSTANCE_NAME";
}
