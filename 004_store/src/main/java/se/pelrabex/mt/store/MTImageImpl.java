/*
 * Wraps a stored user image as a ValueMap plus a decoded BufferedImage. A new image starts with ID
 * 0. A loaded image decodes its "imageData" bytes when it is built. Before each save the current
 * BufferedImage is encoded to PNG and put into the map. After a direct save through ImageService
 * or a bulk save, postSave records the server-assigned ID, but only for an image that had none.
 */
package se.pelrabex.mt.store;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ImageService;
import se.pelrabex.mt.server.ValueMap;

public class MTImageImpl extends AbstractMTImpl
	implements MTImage,	BulkSaveable {
	
	public MTImageImpl(MTStoreImpl store,  String uuid, long repositoryID) {
		super(store);
		
		uuid = validate(uuid);
		vm = new ValueMap(ValueMap.Type.FULL, "UserImageEntity");	
		
		vm.putLong("id", 0L);
		vm.putString("uuid", uuid);
		vm.putString("name", "");
		vm.putLong("repositoryID", repositoryID);
	}
	
	public MTImageImpl(MTStoreImpl store, ValueMap vm) {
		super(store);
		this.vm = vm;
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(vm.getByteArray("imageData"));
			// If the bytes cannot be decoded, the error is only logged and image stays null;
			// preSave then keeps the stored bytes.
			image = ImageIO.read(bais);
		} catch (Exception ex) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	@Override
	public Long getID() {
		return vm.getLong("id");
	}
	
	@Override
	public BufferedImage getImageData() {
		return image;
	}
	
	@Override
	public byte[] getImageDataAsBytes() {
		byte[] bytes = vm.getByteArray("imageData");
		// Callers get a copy, so changing the returned array does not change the bytes held in the
		// map.
		return Arrays.copyOf(bytes, bytes.length);
	}
	
	@Override
	public String getName() {
		return vm.getString("name");
	}
	
	@Override
	public String getUUID() {
		return vm.getString("uuid");
	}
	
	@Override
	public void setImageData(BufferedImage image) {
		// Only the in-memory image changes here; the map's bytes are updated by preSave on the
		// next save.
		this.image = image;
	}
	
	@Override	
	public void setName(String name) {
		name = validate(name);
		vm.putString("name", name);
	}
	
	@Override
	public void save() {
		preSave();
		postSave(service(ImageService.class).saveImage(vm));
	}
	
	@Override
	public void remove() {
		service(ImageService.class).removeImages(idList(getID()));
	}
	
	@Override
	public ValueMap getBulkSaveValueMap() {
		// Encoding here puts the current image into the map that the bulk operation sends.
		preSave();
		return vm;
	}
	
	@Override
	public void postBulkSave(BulkOperationResult result) {
		// A bulk result is keyed by UUID, so the new ID is looked up with this image's UUID.
		postSave(result.getID(getUUID()));
	}
	
	private void preSave() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", baos);
			baos.close();
			
			// This runs only if PNG encoding succeeded. On failure the save is aborted with an
			// exception, unless a loaded image that could not be decoded keeps its stored bytes.
			vm.putByteArray("imageData", baos.toByteArray());
		} 
		catch (Exception ex) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
			if (image != null || vm.getByteArray("imageData") == null) {
				throw new IllegalStateException("Image could not be encoded as PNG", ex);
			}
		}		
	}
	
	private void postSave(Long newID) {
		// An image that already has an ID keeps it; only an image at 0 takes the returned ID.
		if (getID() == 0)
			vm.putLong("id", newID);			
	}

	private ValueMap vm;
	private BufferedImage image;
}
