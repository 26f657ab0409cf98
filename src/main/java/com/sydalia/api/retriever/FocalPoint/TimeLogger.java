package com.sydalia.api.retriever.FocalPoint;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 
 * Logs elapsed times of retriever operations to a per-product performance log file.
 * 
 *
 */
public class TimeLogger {

    /**
     * All state is static, so every caller in the JVM shares one log file and one start-time list.
     */
    private static FileWriter m_logFileWriter = null;
    private static ArrayList<Long> m_timeStack = null;
    private static int m_index = 0;
    private static String m_productId = null;
    private static boolean m_initialized = false;

    //	log file constants
    private static final String TIME_LOGGER_FILE_NAME_ENDING = ".retriever.performance.log";
    private static final String LOG_DIR = "logs";

    /**
     * Resets the recorded start times. To be used very carefully and only
     * when doing simple profiling or performance analysis.
     */
    public static synchronized void clear() {

        if (m_initialized) {
            m_timeStack.clear();
            m_index = 0;
        }
    }

    /**
     * Runs only when a TimeLogger instance is collected, and it resets the shared static state for
     * all callers.
     */
    @Override
    protected void finalize() {

        try {
            if (m_logFileWriter != null) {
                m_logFileWriter.close();
            }

            m_timeStack.clear();
            m_initialized = false;
        } catch (Exception e) {
            //Ignore
        }

        m_logFileWriter = null;
        m_timeStack = null;
        m_productId = null;
        m_initialized = false;
    }

    public static synchronized boolean initialize(String productId) {

        // Only the first successful call takes effect. A later productId is ignored until the
        // state is reset.
        if (!m_initialized) {
            try {
                m_productId = productId;
                m_timeStack = new ArrayList<Long>();

                initLogFileWriter();

                m_initialized = true;
            } catch (Exception e) {
                // Any failure leaves the logger uninitialized, so writeString and start become
                // no-ops and false is returned.
                m_logFileWriter = null;
                m_timeStack = null;
                m_productId = null;
                m_initialized = false;
            }
        }

        return m_initialized;
    }

    private static void initLogFileWriter() throws Exception {

        // productId needs at least 4 characters, and characters 2 and 3 name the file: "ab12x"
        // gives logs/12.retriever.performance.log. FileWriter does not create the "logs"
        // directory, so a missing directory makes initialize fail.
        String perfLogFileName = LOG_DIR+File.separator+m_productId.substring(2, 4) + TIME_LOGGER_FILE_NAME_ENDING;
        m_logFileWriter = new FileWriter(perfLogFileName, true); //append = true
    }

    /**
     * Writes the given string to the performance log file. Failures are ignored.
     * 
     * @param message
     */
    public static synchronized void writeString(String message) {
        // log it to file
        try {
            if (m_initialized) {
                try {
                    m_logFileWriter.write(message + "\n");
                    m_logFileWriter.flush();
                } catch (Exception e) {
                    //Ignore
                }
            }
        } catch (Exception e) {
            //Ignore
        }
    }

    /**
     * Marks the start time (by index).
     * 
     * @return The index by which another call to  end(...) 
     * 		will determine the duration.
     */
    public static synchronized int start() {
        int index = -1;
        try {
            if (m_initialized) {
                // m_index always equals the list size, so each start time, in milliseconds, is
                // appended and its index is never reused before clear().
                m_timeStack.add(m_index, new Long(Calendar.getInstance().getTime().getTime()));
                index = m_index++;
            }
        } catch (Exception e) {
            //Ignore
        }
        return index;
    }

    /**
     * Marks the end time (by index) and writes the duration of the 
     * 		noted time span to the given buffer, or to the performance log file
     * 		if no buffer is given. 
     *  
     * @param index index returned by start()
     * @param logString Message to associate with the logged time. 
     * @param buff buffer to append the line to, may be null
     */
    public static synchronized void end(int index, String logString, StringBuffer buff) {
        try {
            if (index >= 0) {
                // Milliseconds become seconds: 1500 ms is logged as "1.5 seconds". After clear(),
                // an old index may refer to a newer start time or to none.
                float delta = ((float) ((Calendar.getInstance().getTime().getTime()) - m_timeStack.get(index).longValue())) / 1000;
                String logLine = logString + Float.toString(delta) + " seconds\n";
                if (buff != null) {
                    buff.append(logLine);
                } else {
                    // When the logger is not initialized, the writer is null and the line is lost
                    // silently.
                    m_logFileWriter.write(logLine);
                    m_logFileWriter.flush();
                }
            }
        } catch (Exception e) {
            //Ignore
        }
    }
}
