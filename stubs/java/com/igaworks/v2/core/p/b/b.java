// Stand-in for the AdBrix SDK's remote-request interface (not served by Maven Central), which
// the first commit's com/igaworks/v2/core/p/b/a.java implements.
package com.igaworks.v2.core.p.b;

import android.content.Context;

import org.json.JSONArray;

public interface b {

    void a(Context context, boolean sync);

    void a(Context context);

    void a(Context context, JSONArray appInfo, a.e scanCallback);

    void a(a.d config);
}
