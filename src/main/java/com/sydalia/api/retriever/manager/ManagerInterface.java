package com.sydalia.api.retriever.manager;

/**
 * One of the ordered middle steps of a retriever flow (FlowCacheElement).
 */
public interface ManagerInterface
{
}
