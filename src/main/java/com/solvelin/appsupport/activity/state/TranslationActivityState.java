/*
 * Activity state that also carries the search view's query string, serialized with the rest of the
 * state. The query is null until one is set.
 */
package com.solvelin.appsupport.activity.state;

import com.solvelin.appsupport.helper.WH;

public class TranslationActivityState extends BaseActivityState implements WH.SearchViewState
{
	private static final long serialVersionUID = -4617740528860152207L;

	private String searchViewQuery;

	public TranslationActivityState()
	{
	}

	@Override
	public String getSearchViewQuery()
	{
		return searchViewQuery;
	}

	@Override
	public void setSearchViewQuery(String query)
	{
		searchViewQuery = query;
	}
}
