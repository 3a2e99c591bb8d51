// Stand-in for Play services' API result (obfuscated t).
package com.google.android.gms.common.api;

public class t_2 {
}
