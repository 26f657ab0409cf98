package com.sydalia.api.retriever.utils;

import java.util.ArrayList;

/**
 * Helpers of the retriever front end.
 */
public class Utils
{
	/**
	 * Adds to dst a copy of each element of src: arrays are copied, other elements are shared.
	 */
	public static void createCopyArrayList(ArrayList<Object> src, ArrayList<Object> dst)
	{
		for (int i = 0; i < src.size(); i++)
		{
			Object element = src.get(i);
			if (element instanceof Object[])
			{
				element = ((Object[]) element).clone();
			}
			dst.add(element);
		}
	}
}
