/*
 * Pre-processing trigger on user files. Whenever the avatar field changes and holds a byte array,
 * it replaces the array with a 64x64 PNG. convertAvatar decodes the image, squeezes it into a
 * square of the shorter side, then scales that square to 64x64 with an ARGB buffer so transparency
 * is kept.
 */
package com.beldevex.server.plugins.kernel.ext.trg;

import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiAlgs;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Update avatar size
 *
 */
public class TrgAvatarSize implements IFileTriggers.IFileTrigger {
	
	public static byte[] convertAvatar(byte[] data)  
	{  
	    try {   
	        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));  
	        int iw = image.getWidth(); 
	        int ih = image.getHeight();  
	        // The side of the square is the smaller dimension, so 200x100 gives 100x100.
	        if(iw>ih) iw = ih;
	        else ih = iw;
	          
	        BufferedImage clipped = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);  
	        Graphics2D g = clipped.createGraphics();  
	        g.setComposite(AlphaComposite.Src);  
	        
	        // drawImage with a target size scales the whole source into the square rather than
	        // cutting it. A 200x100 image is squeezed horizontally into 100x100.
	        g.drawImage(image, 0, 0, iw, ih, null);  
	        g.dispose();  

	        
	        
	        // Final avatar size, fixed at 64x64 whatever the input size.
	        iw = 64;
	        ih = 64;
	        BufferedImage scaled = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);  
	        g = scaled.createGraphics();  
	        g.setComposite(AlphaComposite.Src);  
	        
	        g.drawImage(clipped, 0, 0, iw, ih, null);  
	        g.dispose();  
	        
	        
	        ByteArrayOutputStream os = new ByteArrayOutputStream();  
	        // Output is always PNG, whatever format came in.
	        ImageIO.write( scaled, "png", os); //$NON-NLS-1$ 
	        return os.toByteArray();
	    } catch (Exception e) { 
	    	// Undecodable data makes ImageIO.read return null, and the following getWidth call
	    	// throws; that exception, like any other, goes here.
	    	ApiAlgs.rethrowException(e);
	    }   
	    return null;
	}  
	
	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		if(data.getChangedFields().contains(TUser.avatar.getName())) {
			Object v = data.getFieldData(TUser.avatar);
			if(v instanceof byte[])
				data.setFieldData(TUser.avatar, convertAvatar((byte[])v));
		}
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByTypes(FTUser.class.getName());
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.PRE_PROCESSING;
	}

}
