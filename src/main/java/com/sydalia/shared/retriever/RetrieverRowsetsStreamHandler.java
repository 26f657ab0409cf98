package com.sydalia.shared.retriever;

import com.sydalia.shared.communication.CommunicationPipedInputStream;
import com.sydalia.shared.communication.CommunicationPipedOutputStream;
import com.sydalia.shared.util.xml.EmptySaxErrorHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** RetrieverRowsetsStreamHandler used to handle read input stream in Retriever 
 * and fill the appropriate structures with the new set of rowsets. 
 * 
 */
public class RetrieverRowsetsStreamHandler extends DefaultHandler {
	
	/** Destination object */
	private RetrieverRowsetsStreamInterface m_streamImpl;
	/** Output stream */
	private OutputStream m_os = null;
	/** Input stream */
	private InputStream m_is = null;
	/** Column values of the current row */
	private HashMap<String, String> m_rowValuesMap = null;
	/** Record row number */
	private int m_rowNum = -1; 
	/** Record filled flag */
	private boolean m_isFilled;
	/** Used to check whether is within column */
	private String m_currColumn = null;
	/** Within column's value */
	private StringBuffer m_currColumnValue = new StringBuffer();
	/** Whether is within error code */
	private boolean m_isErrorCode = false;
	/** Whether is within error description */
	private boolean m_isErrorDesc = false;
	/** Whether is within external error code */
	private boolean m_isExternalErrorCode = false;
	/** Whether is within external error description */
	private boolean m_isExternalErrorDesc = false;
	/** External error code */
	protected int m_externalErrorCode = 0;
	/** External error description */
	protected StringBuffer m_externalErrorDesc = new StringBuffer();
	/** Error code */
	protected int m_errorCode = 0;
	/** Error description */
	protected StringBuffer m_errorDesc = new StringBuffer();
	/** Handler exception */
	protected Throwable m_exception = null;
	
		
	/** Constructor */
	public RetrieverRowsetsStreamHandler(RetrieverRowsetsStreamInterface streamImpl) throws IOException {
		// The parser reads the input end of this pipe, and the producer writes to the end returned
		// by getOutputStream.
		m_streamImpl = streamImpl;
		m_rowValuesMap = new HashMap<String, String>();
		m_is = new CommunicationPipedInputStream();
		m_os = new CommunicationPipedOutputStream((CommunicationPipedInputStream)m_is);
	}

	/** Constructor */
	public RetrieverRowsetsStreamHandler(RetrieverRowsetsStreamInterface streamImpl, InputStream inputStream) throws IOException {
		m_streamImpl = streamImpl;
		m_rowValuesMap = new HashMap<String, String>();
		// No output stream is created here, so getOutputStream returns null for this constructor.
		m_is = inputStream;
	}
		
	/** Start parsing method */
	public void startParse() throws SAXException, IOException {
		SAXParser parser = new SAXParser();		
		parser.setErrorHandler(new EmptySaxErrorHandler());		
		parser.setContentHandler(this);
		parser.parse(new InputSource(m_is));
 	}

 	/** After parsing there may be an error -- return the exception */
 	public Throwable getHandlerException() {
 		// Holds the original throwable from setNextRow, because the SAXException raised for it
 		// carries only the message.
 		return m_exception;
 	}
 	
	/** Accept the text of field if there is appropriate flag set*/	
	public void characters(char[] ch, int start, int length) throws SAXException{
		// Column text comes first because it can arrive in several chunks and is appended until
		// the column ends.
		if (m_currColumn != null) {
			m_currColumnValue.append(ch, start, length);
		} 
		else if (m_isExternalErrorDesc) {
			m_externalErrorDesc.append(ch, start, length);
		}
		else if (m_isErrorDesc) {
			m_errorDesc.append(ch, start, length);
		}
		else if (m_isErrorCode) {
			// The code is parsed from the first text chunk and the flag is cleared at once, so any
			// further chunk of the same element is ignored. Non-numeric text throws
			// NumberFormatException out of the parse.
			m_errorCode = Integer.parseInt(new String(ch, start, length));
			m_isErrorCode = false;
		}
		else if (m_isExternalErrorCode) {
			m_externalErrorCode = Integer.parseInt(new String(ch, start, length));
			m_isExternalErrorCode = false;
		}
	}

	/** Accept a record into this rowset */	
	public void endElement(String uri, String localName, String qName) throws SAXException{

		// While a column is open, any end tag closes that column, whatever its name.
		if (m_currColumn != null) {			
			m_rowValuesMap.put(m_currColumn, m_currColumnValue.toString());
			m_currColumnValue = new StringBuffer();
			m_currColumn = null;			
		} else if (qName.equals("row")) {			
			// call callback method of destination
			try {
				// The same map instance is passed for every row and cleared right after the call
				// returns. Implementations must copy any values they keep.
				m_streamImpl.setNextRow(m_rowValuesMap, m_rowNum, m_isFilled);
			} catch(Throwable exp) {
				m_exception = exp;
				throw(new SAXException(exp.getMessage()));
			}			
			m_rowValuesMap.clear();
			// Resetting to -1 marks the parser as outside a row again, so following tags are no
			// longer taken as columns.
			m_rowNum = -1;
		} else if (qName.equals("description")) {
			m_isErrorDesc = false;
		} 		
		else if (qName.equals("external-description")) {
			m_isExternalErrorDesc = false;
		}
		else if (qName.equals("error")) {
			try {
				// The error buffers are reset after each error block, but the numeric codes keep
				// their last values.
				m_streamImpl.setErrorBlock(m_errorCode, m_errorDesc.toString(), m_externalErrorCode, m_externalErrorDesc.toString());				
				m_errorDesc = new StringBuffer();
				m_externalErrorDesc = new StringBuffer();
			} catch(Exception exp) {
				throw(new SAXException(exp));
			}
		}	
	}
	
	/** Start processing */	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
		// Inside a row every child element is treated as a column. It starts as "" so an empty
		// column still appears in the row map.
		if (m_rowNum >= 0) {
			m_currColumn = qName;
			m_rowValuesMap.put(m_currColumn, "");
		} else if (qName.equals("row")) {
			// A missing rownum throws NumberFormatException. The filled flag is true only when the
			// id attribute reads "true", ignoring case.
			m_rowNum = Integer.valueOf(attributes.getValue("rownum")).intValue();
			m_isFilled =  Boolean.valueOf(attributes.getValue("id")).booleanValue();			
		} else if (qName.equals("rowset")) {
			// call appropriate function
			try {
				m_streamImpl.setNextRowset(attributes.getValue("id"));
			} catch(Exception exp) {
				throw(new SAXException(exp));
			}
		} else if (qName.equals("code")) {
			m_isErrorCode = true;			
		} else if (qName.equals("description")) {
			m_isErrorDesc = true;
		}
		else if (qName.equals("external-code")) {
			m_isExternalErrorCode = true;
		}
		else if (qName.equals("external-description")) {
			m_isExternalErrorDesc = true;
		}
	}
	
	/** Get output stream */
	public OutputStream getOutputStream() {
		return m_os;
	}

}
