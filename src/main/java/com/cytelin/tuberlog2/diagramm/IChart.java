package com.cytelin.tuberlog2.diagramm;

import android.content.Context;
import android.content.Intent;

/**
 * 
 *	a generic interface for all charts
 */
public interface IChart {

	  /** The name of the chart. */
	  public static final String NAME = "name";
	  /** The description of the chart. */
	  public static final String DESC = "desc";

	  public String getName();

	  public String getDesc();

	  /**
	   * Builds the Intent that displays this chart, reading data through the given context.
	   */
	  public Intent execute(Context context);

}
