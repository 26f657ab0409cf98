package com.sydalia.shared.pres;

import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Replaces {pss ...} escape commands in SQL text with DBMS specific expressions.
 *
 */
public class SyntaxParser {
	
	/**
	 * Escape syntax opening character
	 */
	private static final char ESCAPE_OPEN = '{';
	
	/**
	 * Escape syntax opening sequence length
	 */
	private static final int ESCAPE_OPEN_LENGHT = 1;
	
	/**
	 * Escape syntax closing character
	 */
	private static final char ESCAPE_CLOSE = '}';

	/**
	 * Escape syntax closing sequence length
	 */
	private static final int ESCAPE_CLOSE_LENGHT = 1;
	
	/**
	 * Escape syntax command prefix
	 */
	private static final String ESCAPE_PREFIX = "pss";

	/**
	 * Escape syntax command prefix in UPPER register
	 */
	private static final String ESCAPE_PREFIX_UPPER = EnhancedString.upper(ESCAPE_PREFIX);

	/**
	 * Escape syntax command prefix length
	 */
	private static final int ESCAPE_PREFIX_LENGHT = ESCAPE_PREFIX.length();
	
	private Configuration presConfig;
	
	private String packageName;
	
	public SyntaxParser() throws PresException{
		
		//Load the configuration file that will contain for each PRESSPECIFIED command, the name of the class which impelment
		//this Command
		presConfig = new Configuration();
		
		//Use the package name of this class, so that the Configuration file holds
		//only the name of the class, instead of the full name, which include the package
		packageName = this.getClass().getName();
		// Keeps the package prefix with its trailing dot, so the properties file can name classes
		// without a package. For example, com.sydalia.shared.pres.SyntaxParser gives
		// com.sydalia.shared.pres.
		int lastDotOccurrence = packageName.lastIndexOf('.');
		if (lastDotOccurrence > 0)
			packageName = packageName.substring(0, lastDotOccurrence+1);
		else
			packageName = "";
	}
	
	/**
	 * This method locates each PRESSPECIFIC command in the text and replaces it
	 * with the DBMS specific expression
	 * @param text
	 * @param dbms
	 * @param version
	 * @return
	 * @throws InvalidPresFunctionException 
	 * @throws IOException 
	 * @throws ParseException 
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws NoSuchMethodException 
	 * @throws ClassNotFoundException 
	 */
	public String substitutePresCommands (String text, String dbms, String version) throws InvalidPresFunctionException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, ParseException, IOException{
		
		StringBuilder presCommandBuilder;
		String presCommand;
		String subPresCommand;		
		int presLocation;
		
		presCommandBuilder = new StringBuilder(text);
		
		// Each pass replaces one whole command, nested ones included, and then searches again from
		// the start. Output that itself contains {pss ...}, as GMTToLocalCommand and
		// GetDateCommand produce, is expanded by a later pass, so the loop ends only when no
		// escape is left.
		presLocation = locatePres(presCommandBuilder);
		while (presLocation >= 0){
			
			presCommand = retrievePresCommand(presCommandBuilder,presLocation);
			subPresCommand = substitutePresCommand(presCommand, dbms, version);
			// presCommand runs from the opening brace through its matching closing brace, so
			// exactly the command text is removed.
			presCommandBuilder.delete(presLocation,presLocation + presCommand.length());
			presCommandBuilder.insert(presLocation,subPresCommand);
			presLocation = locatePres(presCommandBuilder);
		}
		return presCommandBuilder.toString();
	}
	
	/**
	 * This method receive a String which represent a command and return a String which is the DBMS specific expression.
	 * Before it sent the command to the appropriate PRES function to parse and reorganize the strucure the command,
	 * it send each nested command to the method that process only a single command. In this way, when the Function get the DBMS
	 * specific expression, it already aware to the DBMS specific expression for the nested commands
	 * 
	 * @param text
	 * @param dbms
	 * @param version
	 * @return
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws ParseException
	 * @throws IOException
	 */
	private String substitutePresCommand (String text, String dbms, String version) throws InvalidPresFunctionException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, ParseException, IOException{
		
		StringBuilder presCommand;
		String rawText;
		int presLocation;
		int prefixLen;
		int funcNameStart;
		int funcNameEnd;
		int paramsStart;
		int paramsEnd;
		ParametersParser parser;
		Vector<?> params;
		Class<?> functionClass;
		Class<?> classargsClasses[];
		Constructor<?> functionClassConstructor; 
		Object functionClassInstance;
		Method dbmsSpecificMethod;
		Class<?> dbmsSpecificmethodArgs[];
		Object[] arguments;
		
		
		
		
		rawText = text;
		// Searches after the 4-character "{pss" prefix so this command's own opening is not found.
		// Locations in that substring are shifted back by prefixLen.
		prefixLen = ESCAPE_OPEN_LENGHT + ESCAPE_PREFIX_LENGHT;
		presLocation = locatePres(new StringBuilder(rawText.substring(prefixLen)));
		while (presLocation >= 0){
			presCommand = new StringBuilder(rawText);
			presCommand = new StringBuilder(retrievePresCommand(presCommand,presLocation + prefixLen));
			// Nested commands are expanded before this one is parsed, so the command class
			// receives finished DBMS-specific text as its parameters.
			rawText = rawText.substring(0,presLocation + prefixLen)  + substitutePresCommand(presCommand.toString(), dbms, version) + rawText.substring(prefixLen + presLocation + presCommand.length());
			presLocation = locatePres(new StringBuilder(rawText.substring(prefixLen)));
		}
		
		// The function name starts at the first non-blank after the prefix and ends at a blank or
		// '('.
		funcNameStart = prefixLen;
		while(Character.isWhitespace(rawText.charAt(funcNameStart)) && funcNameStart < rawText.length()){
			funcNameStart++;
		}
		
		if (funcNameStart == rawText.length()) return null;
		
		funcNameEnd = funcNameStart + 1;
		while(!Character.isWhitespace(rawText.charAt(funcNameEnd)) && rawText.charAt(funcNameEnd) != '(' && funcNameStart < rawText.length()){
			funcNameEnd++;
		}
		
		if (funcNameEnd == rawText.length()) return null;
		
		paramsStart = funcNameEnd;
		while(Character.isWhitespace(rawText.charAt(paramsStart)) && paramsStart < rawText.length()){
			paramsStart++;
		}
	
		if (paramsStart == rawText.length()) return null;
		
		// A command without a parameter list, or without ')' before the closing brace, yields null
		// instead of an exception.
		if	(rawText.charAt(paramsStart) != '(')
			return null;
		
		// For example, in "{pss f(a)}" the name spans 5..6 and paramsStart is 6. paramsEnd starts
		// at the '}' (9), charAt(8) is ')', and the parameter text is substring(7, 8) = "a".
		// Blanks before '}' are stepped over.
		paramsEnd = rawText.length() - 1;
		while(Character.isWhitespace(rawText.charAt(paramsEnd - 1))){
			paramsEnd--;
		}
		
		if	(rawText.charAt(paramsEnd - 1) != ')')
			return null;
		
		parser = new ParametersParser(new StringReader(rawText.substring(paramsStart + 1, paramsEnd -1)));
		params=parser.Parameters();
		
		String funcClassName = presConfig.getClassName(rawText.substring(funcNameStart,funcNameEnd));
		if(funcClassName == null){
			throw new InvalidPresFunctionException(Configuration.logger.getMSGTranslation("2050145", null, new Object[]{rawText.substring(funcNameStart,funcNameEnd)}));
		}
		functionClass = Class.forName(packageName + funcClassName);
	
		//Define the type of parameters the constructor is expected to have
		classargsClasses = new Class[params.size()];
		for (int currentArg=0; currentArg < params.size(); currentArg++){
			classargsClasses[currentArg] = Class.forName("java.lang.String");
		} 

		//Instanciate an object of the appropriate PRES system function when 2 different cases can be used:
		// a. Use a constructor that accept as much String parameters as the command got
		// b. Use a constructor that get a vector of all the parameters as a parameter 
		functionClassConstructor = null;
		Object[] constructorArgs = null;
		// A command class needs a public constructor taking either one String per parameter or the
		// Vector of all parameters. The String form is tried first.
		try{
			functionClassConstructor = functionClass.getConstructor(classargsClasses);
			constructorArgs = new Object[params.size()];
			for (int currentArg=0; currentArg < params.size(); currentArg++){
				constructorArgs[currentArg] = params.elementAt(currentArg);
			}
		} catch (NoSuchMethodException e) {
			//The parameter as received are not fit to our constructor,
			//try to use a Vector type parameter for the function which will receive all the parameter
			//types and pass all the parameters
			classargsClasses = new Class[1];
			classargsClasses[0] = Class.forName("java.util.Vector");
			functionClassConstructor = functionClass.getConstructor(classargsClasses);
			constructorArgs = new Object[1];
			constructorArgs[0] = params;	
		}
		
		functionClassInstance = functionClassConstructor.newInstance(constructorArgs);
		
		
		dbmsSpecificmethodArgs = new Class[2];
		dbmsSpecificmethodArgs[0] = Class.forName("java.lang.String");
		dbmsSpecificmethodArgs[1] = Class.forName("java.lang.String");
		
		// A command class must also declare a public getDbmsSpecificFunction(String, String)
		// returning a String. Because it is invoked reflectively, its exceptions arrive wrapped in
		// InvocationTargetException.
		dbmsSpecificMethod = functionClass.getMethod("getDbmsSpecificFunction", dbmsSpecificmethodArgs);
		arguments = new Object[2];
		arguments[0] = dbms;
		arguments[1] = version;
	
		return (String)dbmsSpecificMethod.invoke(functionClassInstance, arguments); 
		
	}
	
	private int locatePres(StringBuilder text){
		// Lowercase {pss is searched first, and {PSS only when no lowercase one exists, so the
		// index is not always the leftmost command. Mixed case such as {Pss is never matched.
		int index = text.indexOf(ESCAPE_OPEN+ESCAPE_PREFIX);
		if (index < 0){
				index = text.indexOf(ESCAPE_OPEN+ESCAPE_PREFIX_UPPER);
		}
		return index;
	}
	
	
	/**
	 * This method returns <b>well</b> formated dbms specific command from text.
	 *  
	 * 
	 * @param text
	 * @param startLocation
	 * @return
	 */
	private String retrievePresCommand(StringBuilder text, int startLocation)
	{
		int location;
		int escapeSyntaxOpens=0;
				
		// Counts nested braces and skips single-quoted literals, so braces inside quotes are
		// ignored; for example, "{pss f({pss g()},'}')}" is returned whole. Returns null if the
		// text ends before the matching brace.
		for(location = startLocation + ESCAPE_OPEN_LENGHT + ESCAPE_PREFIX_LENGHT ; location < text.length() ;)
		{
			//skip quoted literals
			while (text.charAt(location)=='\'')
			{
				do {location++;} while (text.charAt(location)!='\'');
				location++;
			}
			if(text.charAt(location) == ESCAPE_OPEN)
			{
				escapeSyntaxOpens++;
				location++;
			}
			else if(text.charAt(location) == ESCAPE_CLOSE)
			{
				if (escapeSyntaxOpens==0)
				{
					//escape *syntax* closed
					return text.substring(startLocation, location + ESCAPE_CLOSE_LENGHT);
				}
				escapeSyntaxOpens--;
				location++;
			}
			else
			{
				location++;
			}
		}
		return null;
	}
	
	public static void main(String[] args){

		try {
			SyntaxParser  parser=new SyntaxParser();
			System.out.println(parser.substitutePresCommands("SELECT {PSS CONCAT({PSS TO_CHAR(RPD.FSRP_ID)},'#',{PSS TO_CHAR(RPD.FSRP_NAME)})} REPORT_NAME,"           +
	                  "\t\t\t\t\t\t  2 VALUE,"                           +
	                  "\t\t\t\t\t\t  PA.FSPA_REPORT_ID REPORT_ID,"       +
	                  "\t\t\t\t\t\t  PA.FSPA_INSTANCE_ID INSTANCE_ID"    +
	                  "\t\t\t\t\t   FROM   PS_FSPA_PULSE_ALERTS PA, PS_FSRP_REPORTS RPD"                  +
	                  "\t\t\t\t\t   WHERE  PA.FSPA_REPORT_DATE > ?"     +
	                  "\t\t\t\t\t     AND  PA.FSPA_INSTANCE_ID = ?"     +
	                  "\t\t\t\t\t     AND  PA.FSPA_REPORT_ID = RPD.FSRP_ID"   +
	                  "\t\t\t\t\t     AND  RPD.FSRP_PULSE_METRIC = ?"   +
	                  "\t\t\t\t\t     AND  ~MULTIPLE_INCLUDE_LIST~"     +
	                  "\t\t\t\t\t     AND  ~MULTIPLE_EXCLUDE_LIST~", "MSSQL", "8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	
	




}
