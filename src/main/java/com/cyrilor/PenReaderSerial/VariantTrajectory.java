/*
 * Plain holder of public fields with defaults of null, zero or minus one, and no behavior.
 */
package com.cyrilor.PenReaderSerial;

public class VariantTrajectory 
{
	public int[][] x_ = null;
	public int[][] y_ = null;
	public int gab_unit_x = 0;
	public int gab_unit_y = 0;			
	public int group_ind_ = -1;
	public int usage_ = -1;
	public char symb_ = 0;
}
