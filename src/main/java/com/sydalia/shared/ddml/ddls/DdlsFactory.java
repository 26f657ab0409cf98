package com.sydalia.shared.ddml.ddls;

import org.jdom.Element;
import org.jdom.JDOMException;

public class DdlsFactory
{

  /**
   * This should be only class to creat Ddl objects
   * @param inputDdl Element represent on DDL in ddml file
   * @return Ddl the DDl object for this element
   * @throws JDOMException thrown on Ddl constructor failure
   */
  public static Ddl createDdl(Element inputDdl) throws JDOMException {

    // Always builds a plain Ddl. Invalid attributes do not throw, so callers must check the
    // result's valid flag.
    return new Ddl(inputDdl);
  }
}
