/*
 * Holds static rendering state for the app. initRender probes library files to choose a hardware
 * codec type, and CreateRenderer uses that choice to pick a view class. CreateLocalRenderer stores
 * the preview holder that the camera classes fetch through GetLocalRenderer. initRender must run
 * before the one-argument CreateRenderer, or no hardware codec is assumed. CreateLocalRenderer
 * must run before a camera is built, or that camera has no preview holder.
 */
package org.zalrefen.video;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

public class ZRender {
	public enum HWCodecType {
		HW_NoSupport,
		HW_OmxAvcon,
		HW_RkCodec
	}	

	private static HWCodecType g_hwCodec = HWCodecType.HW_NoSupport;

	private static SurfaceHolder g_localRenderer;
	// detect which hardware codec library is available
	public static void initRender( String pkgName ){
		// The result is reset first, so a repeated call does not keep an earlier detection.
		g_hwCodec = HWCodecType.HW_NoSupport;		
		File so = new File( String.format("/data/data/%s/lib/libcodec_sdk.so", pkgName) );
		// The app's libcodec_sdk.so wins. The RK library is looked for only when
		// /system/lib/libvpu.so exists, first in /system/lib and then in the app's lib folder.
		if ( so.exists() ){
			g_hwCodec = HWCodecType.HW_OmxAvcon;
		}else{			
			File so_vpu = new File( "/system/lib/libvpu.so" );
			if( so_vpu.exists()  ){  //rk的硬编解码
				so = new File( "/system/lib/libRKCodec_sdk.so" );
				if ( so.exists() ){
					System.out.println( "/system/lib/libRKCodec_sdk.so---->exist" );
					g_hwCodec = HWCodecType.HW_RkCodec;
				}else{
					so = new File( String.format("/data/data/%s/lib/libRKCodec_sdk.so", pkgName) );
					if ( so.exists() ){
						g_hwCodec = HWCodecType.HW_RkCodec;
					}
				}
			}
		}
	}	

	public static boolean isHardCodec(){
		return g_hwCodec != HWCodecType.HW_NoSupport;
	}

	public static HWCodecType getHWCodecType(){
		return g_hwCodec;
	}

	public static SurfaceView CreateRenderer( Context context ){
		return CreateRenderer( context, isHardCodec() );
	}

	/**
	 * A hardware renderer is used when requested. Otherwise GLES 2.0 is used if supported, and the
	 * plain surface renderer is the last fallback.
	 */
	public static SurfaceView CreateRenderer( Context context,  boolean useHardCodec ){
		if( useHardCodec ) {
			System.out.println( "Create ZSurfaceHWRender---->" );
			return new ZSurfaceHWRender( context );
		} 
		else if ( ZGLES20Render.IsSupported(context)){
			System.out.println( "Create ZGLES20Render---->" );
			return new ZGLES20Render( context );
		}else{
			System.out.println( "Create ZSurfaceRender---->" );
			return new ZSurfaceRender( context );
		}
	}

	public static SurfaceView CreateLocalRenderer( Context context ) {
		SurfaceView localRender = new SurfaceView( context );
		// A later call replaces the stored holder, so cameras built afterwards use the newest
		// view.
		g_localRenderer = localRender.getHolder();
		g_localRenderer.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
		return localRender ;
	}

	public static SurfaceHolder GetLocalRenderer() {
	    return g_localRenderer;
	}
}
