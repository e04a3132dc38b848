// Stand-in for the Samsung pen SDK's pen settings: colour and size only.
package com.samsung.android.sdk.pen;

public class SpenSettingPenInfo
{
	public int color;
	public float size;
}
