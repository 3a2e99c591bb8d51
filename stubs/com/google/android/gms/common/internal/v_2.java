// Stand-in for Play services' result callback (obfuscated v): converts a result.
package com.google.android.gms.common.internal;

import com.google.android.gms.common.api.t_2;

public interface v_2 {
    Object c(t_2 result);
}
