// Stand-in for the Samsung pen SDK's page object base class.
package com.samsung.android.sdk.pen.document;

public class SpenObjectBase
{
}
