/*
 * A tree node for parsed XML. Each node has a name, optional text, a type flag and a list of
 * children that is created on the first addNode. Lookups by name search only direct children:
 * getNode returns the first match and getNodes returns all matches in insertion order. toString
 * walks the tree depth first, and getNodeCount counts every descendant but not the node itself.
 */
package lt.dranoro.utils.XML;

import java.util.ArrayList;

public class XmlNode {
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_CONTAINER = 2;
	
	private String name = null;
	private String text = null;
	/**
	 * Stays -1 until a parser sets TYPE_TEXT or TYPE_CONTAINER.
	 */
	private int type = -1;
	private ArrayList<XmlNode> children = null;
	
	public String getNodeText(String node) {
		XmlNode n = getNode( node );
		
		if ( n != null ) {
			return n.getNodeText();
		}
		return null;
	}
	
	public void addNode(XmlNode node) {
		if ( children == null ) {
			children = new ArrayList<XmlNode>();
		}
		children.add(node);
	}
	
	public XmlNode getNode( String node ) {
		if ( children == null ) {
			return null;
		}
		for( XmlNode n : children ) {
			if ( node.equals( n.getName() ) ) {
				return  n;
			}
		}
		
		return null;
	}
	
	public ArrayList<XmlNode> getNodes( String node ) {
		ArrayList<XmlNode> found = new ArrayList<XmlNode>();
		if ( children == null ) {
			return found;
		}
		
		for( XmlNode n : children ) {
			if ( n.getName().equals( node ) ) {
				found.add( n );
			}
		}
		
		return found;
	}

	@Override
	public String toString() {
		return toString("");
	}
	
	public String toString(String prefix) {
		StringBuilder builder = new StringBuilder();
		// Each level adds one underscore, so grandchildren print with "__" before "Tag: ".
		String newPrefix = prefix + "_";
		
		builder.append( prefix );
		builder.append( "Tag: " );
		builder.append( name );
		
		if ( text != null ) {
			builder.append( ", text: " );
			builder.append( text );
		}
		
		builder.append( "\n" );
		
		if ( children != null ) {
			for( XmlNode node : children ) {
				builder.append( node.toString( newPrefix ) );
			}
		}
		return builder.toString();
	}
	
	/**
	 * Adds each child plus that child's own descendants. For a root with children a and b, where b
	 * has one child, the count is 1 + (1 + 1) = 3.
	 */
	public int getNodeCount() {
		int count = 0;
		if ( children != null ) {
			for( XmlNode node : children ) {
				count += node.getNodeCount() + 1;
			}
		}
		
		return count;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNodeText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
