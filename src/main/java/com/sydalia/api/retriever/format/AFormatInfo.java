package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.query.InfoObject;

/**
 * The query-time rules of one formatter of a query (e.g. HolesFillerFormatInfo).
 */
public abstract class AFormatInfo extends InfoObject
{
}
