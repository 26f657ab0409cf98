package com.sydalia.api.retriever;

/**
 * The first step of a retriever flow (FlowCacheElement): takes a request in.
 */
public interface RequestEntryInterface
{
}
