/*
 * A SurfaceView that registers itself with the manager while its surface exists, keyed by its
 * prefix plus its tag, and gives the engine its Surface through getSurface4Jni. Subclasses pass
 * their own prefix through the protected constructor.
 */
package org.zalrefen.video;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.zalrefen.jni.ZWidgetMgr;

/**
 * The plain renderer view: the engine draws the remote video on its Surface.
 */
public class ZSurfaceRender extends SurfaceView implements SurfaceHolder.Callback 
{
    private String mKeyPrefix;

    public ZSurfaceRender( Context context ) {
        this( context, "AvcSurface#" );
    }

    protected ZSurfaceRender( Context context, String keyPrefix ) {
        super( context );
        mKeyPrefix = keyPrefix;
        // Registering itself as the holder's callback is what makes the surface methods below run.
        getHolder().addCallback( this );
    }

    //-----------Implement SurfaceHolder.Callback-------------
    public void surfaceChanged( SurfaceHolder surface, int format, int w, int h ) {}

    public void surfaceCreated( SurfaceHolder holder )
    {
        // Registered under the key prefix and getTag(), as ZSurfaceHWRender does.
        ZWidgetMgr.the(null).setJavaObject( this, mKeyPrefix + getTag() );
    }

    public void surfaceDestroyed( SurfaceHolder holder )    {
        // The key is rebuilt from the current tag, so a tag changed while the surface exists
        // leaves the old key registered.
        ZWidgetMgr.the(null).removeJavaObject( mKeyPrefix + getTag() );
    }

    public Surface getSurface4Jni()
    {
        return getHolder().getSurface();
    }
}
