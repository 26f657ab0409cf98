package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.ARetrieverConfigCache;
import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * <code>FormattersCache</code> singleton cache preloads all formatters
 * described in the formatters xml configuration.
 */
public class FormattersCache
    extends ARetrieverConfigCache
{
    /**
     * Singleton instance.
     */
    private static FormattersCache m_instance = null;
    /**
     * Folder and file name filter handed to ARetrieverConfigCache through the init methods below.
     */
    private static final String FORMATTERS_CONFIG_FOLDER_NAME = "formatters";
    private static final String FORMATTERS_CONFIG_FILE_FILTER_STRING = "formatters.xml";
    private static final String FORMATTER_NAME_ATTRIBUTE = "name";
    private static final String FORMATTER_CLASS_ATTRIBUTE = "class";
    private static final String FORMAT_INFO_CLASS_ATTRIBUTE = "formatInfoClass";
    
    /**
     * Protected constructor prevents explicit instantiations.
     */
    protected FormattersCache() throws FocalPointException
    {
        super();
    }

    /**
     * Returns an instance of this singleton.
     * 
     * @return instance
     * @throws FocalPointException 
     */
    public static FormattersCache getInstance() throws FocalPointException
    {
        // Created on the first call and the same instance is returned afterwards.
        if(m_instance == null)
        {
            m_instance = new FormattersCache();
        }
    
        return m_instance;
    }

    /* (non-Javadoc)
     * @see com.sydalia.api.retriever.ARetrieverConfigCache#initConfigXmlFolderName()
     */
    protected void initConfigXmlFolderName()
    {
        // Supplies the folder name that ARetrieverConfigCache reads formatter configurations from.
        setCacheXmlFolderName(FORMATTERS_CONFIG_FOLDER_NAME);
    }

    /* (non-Javadoc)
     * @see com.sydalia.api.retriever.ARetrieverConfigCache#initFileNameFilterString()
     */
    protected void initFileNameFilterString()
    {
        // Supplies the file name filter that ARetrieverConfigCache uses to select configuration
        // files.
        setFileNameFilterString(FORMATTERS_CONFIG_FILE_FILTER_STRING);
    }

    /**
     * Method loads cache by loading formatters information from xml configuration file
     * and creating formatter objects
     * 
     * @param xmlConfigFile xml configuration file
     * @throws FocalPointException
     */
    protected void loadCacheFromXml(File xmlConfigFile) throws FocalPointException
    {   
        Document doc = null;
        
        try {
            SAXBuilder saxBuilder = new SAXBuilder();
            // Do not resolve external entities
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = saxBuilder.build(xmlConfigFile);

            // Each direct child of the root element is one formatter, with product and name
            // attributes and a class child element.
            Iterator docIterator = doc.getRootElement().getChildren().iterator();

            // Formatters whose class cannot be found or created are skipped
            // and the remaining ones are still loaded
            Element formatterElement;
            String productId;
            String formatterName;
            Element formatterClassElement;
            String formatterClassName;
            Class<?> formatterClass = null;
            IFormatter formatter = null;
            while (docIterator.hasNext()) {
                formatterElement = (Element) docIterator.next();
                productId = formatterElement.getAttributeValue("product");
                formatterName = formatterElement.getAttributeValue(FORMATTER_NAME_ATTRIBUTE);
                formatterClassElement = formatterElement.getChild(FORMATTER_CLASS_ATTRIBUTE);
                // Every formatter element must have a class child. Without one, getText fails and
                // the outer catch ends loading of the whole file.
                formatterClassName = formatterClassElement.getText();
                
                // Reset for each element so that values from the previous iteration never carry
                // over.
                formatterClass = null;
                formatter = null;
                try {
                    // A class that cannot be found is logged only at finest level below, and that
                    // formatter is skipped.
                    formatterClass = Class.forName(formatterClassName);
                } catch (ClassNotFoundException e) {
                    formatterClass = null;
                }
                
                if (formatterClass != null) {
                    // Create formatter and put it into a cache
                    try {
                        // Any creation failure, including a class that is not an IFormatter, is
                        // logged as severe and skips only this formatter.
                        formatter = (IFormatter) formatterClass.newInstance();
                    } catch (Exception e) {
                        Logger.severe ("9020013", new Object[]{formatterClassName, "formatter"},  new Object[]{e});
                        formatter = null;
                    }
                    if (formatter != null) {
                        // get association formatInfo class name for the formatter
                        Class<?> formatInfoClass = getFormatInfoClass(formatterElement);                        
                        // update the IFormatter object with FormatInfo class
                        if (formatInfoClass != null) {
                            formatter.setFormatInfoClass(formatInfoClass);
                        }
                        
                        // Entries with a missing product or name attribute are dropped inside
                        // addFormatter.
                        addFormatter(productId, formatterName, formatter);
                    }
                }
                else
                {
                    Logger.finest ("9020605", new Object[]{formatterClassName, "formatters"});
                }            
                
            } 
        } catch (Exception jdomex) {
            // Any parse or loop failure ends loading with a FocalPointException. Formatters added
            // before the failure are not removed here.
            String errorCode = "9020013";
            Logger.severe(errorCode, new Object[] {this.getClass().getName()}, null);
            throw new FocalPointException(
                9020013, Logger.getLogMSG(errorCode, new Object[] {this.getClass().getName()}), jdomex);        
        }

    }

    /**
     * Method retrieves appropriate instance of Formatters given its product
     * identifier
     *
     * @param productId
     * @param formatterName
     * @return formatter given its product identifier and formatter name
     */
    public IFormatter getFormatter(String productId, String formatterName)
    {
        // Names are lower-cased both when stored and when looked up, so "Grid" and "grid" find the
        // same entry.
        String formatterNameInLowCase = EnhancedString.lower(formatterName);
        IFormatter formatter;

        FormatterConfigCacheKey key = new FormatterConfigCacheKey (productId, formatterNameInLowCase);
        formatter = (IFormatter) getCachedValue(key);
        
        // Falls back to the formatter of the same name under product "psai". Returns null when
        // neither product has it.
        if (formatter == null) {
            // Check PSAI formatter
            FormatterConfigCacheKey apiFormatterKey = new FormatterConfigCacheKey ("psai", formatterNameInLowCase);
            formatter = (IFormatter) getCachedValue(apiFormatterKey);
        }
        return formatter;
    }
    
    /**
     * Method loads specified formatter instance into formatters cache
     * 
     * @param productId product identifier
     * @param formatterName formatter name
     * @param formatter formatter object
     */
    private void addFormatter(String productId, String formatterName,
        IFormatter formatter)
    {

        // A null product, name or formatter is skipped without logging.
        if (productId != null && formatterName != null && formatter != null) {
            FormatterConfigCacheKey key = new FormatterConfigCacheKey (productId, EnhancedString.lower(formatterName));
            
            addToCache(key, formatter);
        }
        
    }
 
    /**
     * Print the contents of the cache (for testing purposes only)
     */
    private void printCache()
    {
        // Prints every cache entry to standard output.
        Iterator it = getCacheEntriesIterator();

        Map.Entry entry;
        String formatterName;
        IFormatter formatter;
        while(it.hasNext())
        {
            entry = (Map.Entry) it.next();
            formatterName= (String) entry.getKey();
            formatter = (IFormatter) entry.getValue();

            System.out.println("Printing cache");
            System.out.println("Formatter name: " + formatterName);
            System.out.println("Formatter object: "  + formatter);          
        }
    }

    /**
     * Method searches for specified FormatInfo class name from formatInfoClass element and
     * returns its class
     * 
     * @param formatterElement formatter xml element
     * @return FormatInfo class, or null if missing or not found
     */
    private Class<?> getFormatInfoClass(Element formatterElement)
    {
        // Returns null when there is no formatInfoClass element. A class name that cannot be found
        // is logged as severe and also gives null, so the formatter is still added.
        Class<?> formatInfoClass = null;
        Element formatInfoClassElement = formatterElement.getChild(FORMAT_INFO_CLASS_ATTRIBUTE);
        if (formatInfoClassElement != null) {
            String formatInfoClassName = formatInfoClassElement.getText();
            try {
                formatInfoClass = Class.forName (formatInfoClassName);
            } catch (ClassNotFoundException e) {
                Logger.severe ("9020605", new Object[]{formatInfoClassName, "formatters"}, new Object[]{e});
                formatInfoClass = null;
            }
        }    
        return formatInfoClass;
    }

    /**
     * Builds the singleton and prints its entries to standard output.
     */
    public static void main(String[] args)
    {   
        try
        {
            FormattersCache cache = FormattersCache.getInstance();
            cache.printCache();
        }
        catch(Exception e)
        {
            System.err.println("Exception ... :-(");
            e.printStackTrace();
        }
    } 
}
