/*
 * A SurfaceView that registers itself with ZWidgetMgr under "AvcSurfaceHW#" plus its tag when its
 * surface is created, and removes that name when the surface is destroyed. The native side can get
 * the drawing Surface through getSurface4Jni.
 */
package org.zalrefen.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

import org.zalrefen.jni.ZWidgetMgr;

public class ZSurfaceHWRender extends SurfaceView implements SurfaceHolder.Callback 
{
    /**
     * Field initializers run after the SurfaceView constructor, so getHolder is usable here.
     */
    private SurfaceHolder   surfaceHolder = getHolder();
    
    @SuppressLint("SdCardPath")
	public static boolean IsSupported( Context context ){        
        // This is the same file that ZRender.initRender checks to choose HW_OmxAvcon.
        File so = new File( String.format("/data/data/%s/lib/libcodec_sdk.so", context.getPackageName()) );
        return so.exists() ;
    }
    
    public ZSurfaceHWRender( Context context ) {
        super( context );     
        if ( surfaceHolder != null )
        {         	
        	surfaceHolder.addCallback( this );
        }
    }

    //-----------Implement SurfaceHolder.Callback-------------
    public void surfaceChanged( SurfaceHolder surface, int format, int w, int h ) {}

    public void surfaceCreated( SurfaceHolder holder )
    {
        // With no tag set, string concatenation yields the name "AvcSurfaceHW#null". Views sharing
        // a tag share one name.
        ZWidgetMgr.the(null).setJavaObject( this, "AvcSurfaceHW#" + getTag() );
    }

    public void surfaceDestroyed(SurfaceHolder holder)    {
    	ZWidgetMgr.the(null).removeJavaObject( "AvcSurfaceHW#" + getTag() ); 
    }

    public Surface getSurface4Jni()
    {
    	if ( null == surfaceHolder ){
    		return null;
    	}
        return surfaceHolder.getSurface();
    }
 
}
