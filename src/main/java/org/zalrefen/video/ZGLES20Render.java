/*
 * A ZSurfaceRender registered under the prefix AvcGLES20#, so a view tagged "remote" is known as
 * "AvcGLES20#remote".
 */
package org.zalrefen.video;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The renderer view for devices with GLES 2.0: the engine draws on its Surface with GLES 2.0.
 */
public class ZGLES20Render extends ZSurfaceRender 
{
    public static boolean IsSupported( Context context ){
        // The major version sits in the upper 16 bits, so 1.x values such as 0x10001 fail.
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // 0x20000 means GLES 2.0, as in ZWidgetMgr.
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public ZGLES20Render( Context context ) {
        super( context, "AvcGLES20#" );
    }
}
