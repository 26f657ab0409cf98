package com.sydalia.api.retriever;

/**
 * The last step of a retriever flow (FlowCacheElement): hands the response out.
 */
public interface RequestExitInterface
{
}
