/*
 * Stand-in for the app's servers (look database, face-feature service, suggestion feed, photo host):
 * not the real services; one small local HTTP server that runs and tests reach as an HTTP proxy
 * (http.proxyHost/http.proxyPort), so the app keeps its own URLs and this server dispatches on the
 * host and path of each request.
 * - looks.example /database/<looks|hairstyles|products>?token=N: the bundled database files plus the
 *   newer records in stubs/server, those whose lastModified is above N; hairstyles carry "images".
 * - looks.example /images/<file>/<md5>: a hairstyle image file.
 * - faces.example /featuredetect: the face-feature answer is a plain stand-in: no served package
 *   finds facial features, so it places the points by proportion in the image it receives.
 * - suggestions.example /mobile/android/instantlooks/suggestion.json: stubs/server/suggestion.json.
 * - photos.example /<file>: a model photo (src/main/assets/libs/Models) or one in stubs/server/photos.
 * Files are read relative to the system property stubserver.root (default: the current dir).
 */
package com.selverel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

	/** When set, every answer is HTTP 500. */
	public volatile boolean failing;

	private final Set<String> corrupted = ConcurrentHashMap.newKeySet();
	private final HttpServer server;
	private final File root = new File( System.getProperty( "stubserver.root", "." ) );
	private final File bundledDir = new File( root, "src/main/assets/libs/Database" );
	private final File serverDir = new File( root, "stubs/server" );

	private static final String JSON = "application/json";
	private static final String[] IMAGE_NAMES = { "thumbnail", "jpegmaskfront", "jpegalpha" };
	private static final String[] IMAGE_PREFIXES = { "thumb_", "front_", "alpha_" };

	/** Face points as fractions of the face box: two eyes (corner, top, corner, bottom), outer lip
	 *  (left corner, three upper, right corner, lower middle), inner lip (left, top, right, bottom). */
	private static final float[] FACE_LAYOUT = {
		0.20f, 0.395f, 0.30f, 0.36f, 0.40f, 0.395f, 0.30f, 0.43f,
		0.60f, 0.395f, 0.70f, 0.36f, 0.80f, 0.395f, 0.70f, 0.43f,
		0.34f, 0.77f, 0.42f, 0.725f, 0.50f, 0.735f, 0.58f, 0.725f, 0.66f, 0.77f, 0.50f, 0.82f,
		0.38f, 0.77f, 0.50f, 0.77f, 0.62f, 0.77f, 0.50f, 0.77f };

	private StubServer( int port ) throws IOException {
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", this::handle );
		server.start();
	}

	/** Starts a server on the port (0 = any free port) of the loopback address. */
	public static StubServer start( int port ) throws IOException {
		return new StubServer( port );
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop( 0 );
	}

	/** From now on serves other bytes for that hairstyle image (file name), so its MD5 no longer matches. */
	public void corruptImage( String fileName ) {
		corrupted.add( fileName );
	}

	private void handle( HttpExchange ex ) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if ( host == null )
				host = String.valueOf( ex.getRequestHeaders().getFirst( "Host" ) ).replaceFirst( ":\\d+$", "" );
			String path = uri.getPath();
			if ( failing )
				send( ex, 500, "text/plain", "failing" );
			else if ( host.equals( "looks.example" ) && path.matches( "/database/(looks|hairstyles|products)" ) )
				send( ex, 200, JSON, database( path.substring( 10 ), intField( String.valueOf( uri.getQuery() ), "token" ) ) );
			else if ( host.equals( "looks.example" ) && path.matches( "/images/[^/]+/[0-9a-fA-F]{32}" ) )
				sendImage( ex, path.split( "/" )[2] );
			else if ( host.equals( "faces.example" ) && path.equals( "/featuredetect" ) )
				featureDetect( ex );
			else if ( host.equals( "suggestions.example" ) && path.equals( "/mobile/android/instantlooks/suggestion.json" ) )
				send( ex, 200, JSON, Files.readString( new File( serverDir, "suggestion.json" ).toPath() ) );
			else if ( host.equals( "photos.example" ) && path.matches( "/[^/]+" ) )
				sendFile( ex, firstFile( path.substring( 1 ), new File( root, "src/main/assets/libs/Models" ), new File( serverDir, "photos" ) ) );
			else
				sendFile( ex, null );
		} catch ( IOException | RuntimeException e ) {
			send( ex, 500, "text/plain", String.valueOf( e ) );
		}
	}

	/** The bundled records then the server's newer ones, those whose lastModified is above token. */
	private String database( String item, int token ) throws IOException {
		List<String> out = new ArrayList<>();
		for ( File dir : new File[] { bundledDir, serverDir } ) {
			File f = new File( dir, item + ".json" );
			for ( String record : f.isFile() ? objects( Files.readString( f.toPath() ) ) : new ArrayList<String>() )
				if ( intField( record, "lastModified" ) > token )
					out.add( item.equals( "hairstyles" ) ? withImages( record ) : record );
		}
		return "[" + String.join( ",\n", out ) + "]";
	}

	/** Adds "images" (thumbnail, front mask, alpha) with locations ending in each file's MD5. */
	private String withImages( String record ) throws IOException {
		int id = intField( record, "HairStyleId" );
		List<String> images = new ArrayList<>();
		for ( int i = 0; i < IMAGE_NAMES.length; i++ ) {
			File f = hairstyleFile( IMAGE_PREFIXES[i] + id + ".jpg" );
			if ( f != null )
				images.add( "{\"name\": \"" + IMAGE_NAMES[i] + "\", \"location\": \"http://looks.example/images/"
						+ f.getName() + "/" + md5( Files.readAllBytes( f.toPath() ) ) + "\"}" );
		}
		return record.substring( 0, record.lastIndexOf( '}' ) ) + ", \"images\": [" + String.join( ", ", images ) + "]}";
	}

	private File hairstyleFile( String name ) {
		return firstFile( name, new File( serverDir, "hairstyles" ), new File( bundledDir, "hairstyles" ) );
	}

	private static File firstFile( String name, File... dirs ) {
		for ( File dir : dirs ) {
			File f = new File( dir, name );
			if ( f.isFile() )
				return f;
		}
		return null;
	}

	/** Sends a hairstyle image; a corrupted one gets an extra byte, so its MD5 no longer matches. */
	private void sendImage( HttpExchange ex, String name ) throws IOException {
		File f = hairstyleFile( name );
		if ( f == null || !corrupted.contains( name ) )
			sendFile( ex, f );
		else
			send( ex, 200, "image/jpeg", Arrays.copyOf( Files.readAllBytes( f.toPath() ), (int)f.length() + 1 ) );
	}

	/** Decodes the posted image and answers 40 ints: face box, two eyes, outer lip, inner lip. */
	private void featureDetect( HttpExchange ex ) throws IOException {
		BufferedImage img = ImageIO.read( ex.getRequestBody() );
		if ( img == null ) {
			send( ex, 400, "text/plain", "no image" );
			return;
		}
		int[] box = faceBox( img );
		StringBuilder sb = new StringBuilder( "[" + box[0] + "," + box[1] + "," + box[2] + "," + box[3] );
		float w = box[2] - box[0], h = box[3] - box[1];
		for ( int i = 0; i < FACE_LAYOUT.length; i += 2 )
			sb.append( ',' ).append( Math.round( box[0] + FACE_LAYOUT[i] * w ) )
				.append( ',' ).append( Math.round( box[1] + FACE_LAYOUT[i + 1] * h ) );
		send( ex, 200, JSON, sb.append( ']' ).toString() );
	}

	/** For a face drawn on a plain background: left, right and top of the pixels that differ from the
	 *  corner colour, bottom as far below the widest row as the top is above it (so a neck is left
	 *  out). The central area of the image when that box is implausible (a real photo). */
	private static int[] faceBox( BufferedImage img ) {
		int w = img.getWidth(), h = img.getHeight(), bg = img.getRGB( 0, 0 );
		int l = w, r = -1, top = -1, widest = 0, y0 = 0, y1 = 0;
		for ( int y = 0; y < h; y++ ) {
			int rowL = w, rowR = -1;
			for ( int x = 0; x < w; x++ ) {
				int c = img.getRGB( x, y ), d = Math.abs( ( c >> 16 & 255 ) - ( bg >> 16 & 255 ) )
						+ Math.abs( ( c >> 8 & 255 ) - ( bg >> 8 & 255 ) ) + Math.abs( ( c & 255 ) - ( bg & 255 ) );
				if ( d > 60 ) {
					rowL = Math.min( rowL, x );
					rowR = x;
				}
			}
			if ( rowR < 0 )
				continue;
			top = top < 0 ? y : top;
			l = Math.min( l, rowL );
			r = Math.max( r, rowR );
			if ( rowR - rowL > widest + 2 ) {
				widest = rowR - rowL;
				y0 = y;
			}
			if ( rowR - rowL >= widest - 2 )
				y1 = y;
		}
		int bottom = y0 + y1 - top;
		float area = (float)( r - l ) * ( bottom - top ) / ( (float)w * h );
		if ( r < 0 || bottom >= h || area < 0.05f || area > 0.8f )
			return new int[] { w / 4, h / 5, w * 3 / 4, h * 4 / 5 };
		return new int[] { l, top, r, bottom };
	}

	/** The top-level objects of a JSON array, as text. */
	private static List<String> objects( String json ) {
		List<String> out = new ArrayList<>();
		int depth = 0, start = 0;
		boolean inString = false;
		for ( int i = 0; i < json.length(); i++ ) {
			char c = json.charAt( i );
			if ( inString && c == '\\' )
				i++;
			else if ( c == '"' )
				inString = !inString;
			else if ( !inString && c == '{' && depth++ == 0 )
				start = i;
			else if ( !inString && c == '}' && --depth == 0 )
				out.add( json.substring( start, i + 1 ) );
		}
		return out;
	}

	/** An int field of a JSON record ("name": 5) or of a query (name=5); 0 when missing. */
	private static int intField( String text, String name ) {
		Matcher m = Pattern.compile( "\\b" + name + "\"?\\s*[:=]\\s*(-?\\d+)" ).matcher( text );
		return m.find() ? Integer.parseInt( m.group( 1 ) ) : 0;
	}

	private static String md5( byte[] bytes ) {
		try {
			return String.format( "%032x", new BigInteger( 1, MessageDigest.getInstance( "MD5" ).digest( bytes ) ) );
		} catch ( NoSuchAlgorithmException e ) {
			throw new IllegalStateException( e );
		}
	}

	private static void sendFile( HttpExchange ex, File f ) throws IOException {
		if ( f == null )
			send( ex, 404, "text/plain", "not found" );
		else
			send( ex, 200, f.getName().endsWith( ".png" ) ? "image/png" : "image/jpeg", Files.readAllBytes( f.toPath() ) );
	}

	private static void send( HttpExchange ex, int code, String type, String body ) throws IOException {
		send( ex, code, type, body.getBytes( StandardCharsets.UTF_8 ) );
	}

	private static void send( HttpExchange ex, int code, String type, byte[] body ) throws IOException {
		ex.getResponseHeaders().set( "Content-Type", type );
		ex.sendResponseHeaders( code, body.length == 0 ? -1 : body.length );
		try ( OutputStream out = ex.getResponseBody() ) {
			out.write( body );
		}
	}

	/** Runs the server on the port given as the first argument (default 8089) until killed. */
	public static void main( String[] args ) throws IOException {
		StubServer s = start( args.length > 0 ? Integer.parseInt( args[0] ) : 8089 );
		System.out.println( s.getPort() );
	}
}
