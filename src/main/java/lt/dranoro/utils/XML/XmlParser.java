/*
 * Parses an XML asset file into an XmlNode tree while it is being constructed. Events before the
 * first start tag are skipped. createNode then reads events recursively until the matching end
 * tag. Any exception is logged rather than thrown, so getRoot returns null when parsing fails. The
 * asset stream is closed in the finally block whether or not parsing succeeds.
 */
package lt.dranoro.utils.XML;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import lt.dranoro.utils.L;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {
	private XmlNode root = null;
	
	public XmlParser(AssetManager assets, String path) {
		InputStream input = null;
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserFactory.newPullParser();

			input = assets.open( path );
			parser.setInput( input, "UTF-8");
			int eventType = parser.next();
			
			// Skips the document start and any other events that come before the root element.
			while( eventType != XmlPullParser.START_TAG ) {
				eventType=parser.next();
			}
			
			root = createNode(parser, parser.getName());
		} catch (Exception e) {
			L.log("Error", e, "Unable to parse xml file.");
		} finally {
			try {
				if ( input != null ) {
					input.close();
				}
			} catch (IOException e) {
				L.w("Unable to close xml file. Error: %s", e.toString());
			}
		}
	}
	
	public XmlNode getRoot() {
		return root;
	}
	
	/**
	 * Called just after the START_TAG for tag. It returns once that tag's END_TAG is consumed, or
	 * at END_DOCUMENT. An empty element such as <a/> ends up as TYPE_TEXT with the text read from
	 * its END_TAG.
	 */
	private XmlNode createNode(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
		XmlNode node = new XmlNode();
		node.setName( tag );
		
		int eventType = parser.next();
		// Read before checking the event type, so it only holds element text when this event is
		// TEXT.
		String text = parser.getText();
		
		// A text event is followed by one more. An END_TAG then means a leaf holding only text.
		if ( eventType == XmlPullParser.TEXT ) {
			eventType = parser.next();
		}
		
		if ( eventType == XmlPullParser.END_TAG ) {
			node.setText( text );
			node.setType( XmlNode.TYPE_TEXT );
		} else {
			boolean addedChild = false;
			
			// Nested tags with the same name are consumed by the recursive call, so the first
			// END_TAG with this name seen here belongs to this node. In <a>x<b/>y</a>, b becomes a
			// child, and the text x and y is dropped.
			while( eventType != XmlPullParser.END_DOCUMENT &&
					(eventType != XmlPullParser.END_TAG || !tag.equals( parser.getName() )) ) {
				
				if ( eventType == XmlPullParser.START_TAG ) {
					XmlNode child = createNode( parser, parser.getName() );
					node.addNode( child );
					addedChild = true;
				}
				
				eventType = parser.next();
			}
			
			// With no child tag, such as text followed by a comment, the type stays -1.
			if ( addedChild ) {
				node.setType( XmlNode.TYPE_CONTAINER );
			}
		}
		
		return node;
	}

}
