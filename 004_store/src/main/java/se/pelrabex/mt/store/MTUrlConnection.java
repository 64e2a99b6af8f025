/*
 * Serves image data from the store's current repository through a URL whose path is split on "/".
 * The first path segment names the data type, and the optional second segment names an item ID.
 * For "image" with no ID, the stream lists image UUIDs one per line; with an ID, it carries that
 * image's bytes or a generated placeholder PNG. Any other data type yields the text "error".
 * Nothing is fetched on connect; every read happens in getInputStream.
 */
package se.pelrabex.mt.store;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;

class MTUrlConnection extends URLConnection {

    private static final Logger LOG     = Logger.getLogger( MTUrlConnection.class.getName() );

    private final MTStore       store;

    public MTUrlConnection(MTStore store, URL url) {
        super( url );
        this.store = store;
    }

    @Override
    public void connect() {
    }

    @Override
    public InputStream getInputStream() throws IOException {
        String dataType = getDataType();
        String id = getID();
        switch( dataType ) {
        case "image":
            if( id == null ) {
                return listImages();
            }
            byte[] imgData = getImageData( id );
            // A missing store, repository or image gives null, which is replaced by the
            // placeholder so the caller always gets PNG bytes.
            return new ByteArrayInputStream(
                            imgData == null ? createFallbackImage() : imgData );
        default:
            return new ByteArrayInputStream( "error".getBytes() );
        }
    }

    @Override
    public String getContentType() {
        String dataType = getDataType();
        // Only a single image is reported as PNG; the UUID list and the error text are plain text.
        if( getID() != null ) {
            if( "image".equals( dataType ) ) {
                return "image/png";
            }
        }
        return "text/plain";
    }

    private String getDataType() {
        String[] pathComponents = url.getPath().split( "/" );
        // For the path "image/abc" this returns "image".
        return pathComponents[0];
    }

    private String getID() {
        String[] pathComponents = url.getPath().split( "/" );
        // String.split drops trailing empty strings, so "image" and "image/" both give one
        // component and therefore no ID.
        if( pathComponents.length == 1 ) {
            return null;
        }
        // Strips the "@2x" suffix so "abc@2x" looks up the same image as "abc".
        if( pathComponents[1].endsWith( "@2x" ) ) {
            pathComponents[1] = pathComponents[1].replace( "@2x", "" );
        }
        return pathComponents[1];
    }

    private InputStream listImages() throws IOException {
        StringBuilder sb = new StringBuilder();
        // With no current repository, the stream is empty.
        if( store.getCurrentRepository() != null ) {
            List<String> uuids = new ArrayList<String>( store.getCurrentRepository()
                            .findImageUUIDs() );
            for( int i = 0; i < uuids.size(); i++ ) {
                sb.append( uuids.get( i ) );
                // Joins UUIDs with newlines and leaves no trailing newline after the last one.
                if( i < uuids.size() - 1 ) {
                    sb.append( "\n" );
                }
            }
        }
        return new ByteArrayInputStream( sb.toString().getBytes( "UTF-8" ) );
    }

    private byte[] getImageData(String uuid) throws IOException {
        if( store == null ) {
            return null;
        }
        MTRepository repo = store.getCurrentRepository();
        if( repo == null ) {
            return null;
        }
        MTImage img = repo.findImage( uuid );
        if( img == null ) {
            return null;
        }
        return img.getImageDataAsBytes();
    }

    private byte[] createFallbackImage() {
        try {
            // Draws a 16x16 transparent icon with a grey border and two crossing diagonals, then
            // encodes it as PNG.
            BufferedImage img = new BufferedImage( 16, 16,
                            BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = img.createGraphics();
            g.setBackground( new Color( 0, 0, 0, 0 ) );
            g.clearRect( 0, 0, 16, 16 );
            g.setColor( new Color( 190, 190, 190 ) );
            g.drawRect( 0, 0, 15, 15 );
            g.drawLine( 0, 0, 16, 16 );
            g.drawLine( 16, 0, 0, 16 );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write( img, "png", out );
            return out.toByteArray();
        } catch (IOException ex) {
            // Wraps the IOException unchecked because writing to an in-memory stream gives no
            // useful way to recover.
            throw new RuntimeException( ex );
        }
    }

}
