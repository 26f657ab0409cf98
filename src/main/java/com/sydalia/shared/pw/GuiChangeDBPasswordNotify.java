/*
 * Applies a connection action sent through free-parameters: disable, enable or refresh the pool
 * through ConnectionManager. Any other action value does nothing. These are the values that
 * GuiChangeDBPassword.notifyAllFocalPoints sends.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.connectionpool.ConnectionManager;

import java.io.PrintStream;

import org.jdom.Element;

public class GuiChangeDBPasswordNotify implements ServerClassInterface
{
  public void serverClassFunction(ServerClassDataInterface myData) 
                   throws Exception
  { 
  	Element rootElement = myData.getXml().getRootElement();
  	Element freeParamsElement = rootElement.getChild("free-parameters");
  	String action = freeParamsElement.getChildText("action");
  	if (action.equals("disable_connections"))
  	{
  	  ConnectionManager.getInstance().disableConnections();
  	}
  	else if (action.equals("enable_connections"))
  	{
  	  ConnectionManager.getInstance().enableConnections();
  	}
  	else if (action.equals("refresh_pool"))
  	{
  	  ConnectionManager.getInstance().refreshPWPool();	
  	}
  	
  	// return answer OK
  	PrintStream ps = new PrintStream(myData.getOutputStream());
  	// The progress lines are written for every action, including unrecognised ones.
  	ps.println("+PROGRESS");
  	ps.println("+100 100");
  }
}
