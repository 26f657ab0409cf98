/*
 * Holds one flow setup: an optional request entry, an optional request exit, and an ordered list
 * of managers addressed by position. Entry and exit start as null and the manager list starts
 * empty. The setters and positional inserts fill them in, and toString renders all three as one
 * line.
 */
package com.sydalia.api.retriever.execution.flow;

import com.sydalia.api.retriever.RequestEntryInterface;
import com.sydalia.api.retriever.RequestExitInterface;
import com.sydalia.api.retriever.manager.ManagerInterface;

import java.util.ArrayList;

public class FlowCacheElement {

    RequestEntryInterface requestEntry = null;
    RequestExitInterface requestExit = null;
    ArrayList <ManagerInterface> flowManagers = new ArrayList<ManagerInterface> ();

    public RequestEntryInterface getRequestEntry() {
        return requestEntry;
    }

    public RequestExitInterface getRequestExit() {
        return requestExit;
    }

    /**
     * Throws IndexOutOfBoundsException when position is negative or not below the list size.
     */
    public ManagerInterface getFlowManagers(int position) {
        return flowManagers.get(position);
    }

    /**
     * Returns the live list, so callers that change it change this element.
     */
    public ArrayList <ManagerInterface> getFlowManagers() {
        return flowManagers;
    }

    public void setRequestEntry (RequestEntryInterface requestEntry) {
        this.requestEntry = requestEntry;
    }

    public void setRequestExit (RequestExitInterface requestExit) {
        this.requestExit = requestExit;
    }

    /**
     * Inserts at position and shifts later managers up by one; position may range from 0 to the
     * current size.
     */
    public void addFlowManagers (int position, ManagerInterface  manager) {
        flowManagers.add(position, manager);
    }

    public String toString() {
        String returnString ;
        if (requestEntry != null) {
            returnString = "entry class = " + requestEntry.toString() + " ";
        } else {
           returnString= "entry class = null ";
        }
        if (requestExit != null) {
           // Unlike the entry, the exit is rendered by its class name, not by its own toString.
           returnString += "exit class = " + requestExit.getClass().getName() + " " ;
        } else {
           returnString +=  "exit class = null ";
        }
        if (flowManagers != null) {
            for (int i=0; i < flowManagers.size(); i++) {
                returnString += "position " + i + ": " + flowManagers.get(i).toString() + " ";
            }
        } else {
           returnString += "no flow managers defined";
        }
        return returnString;

    }
}
