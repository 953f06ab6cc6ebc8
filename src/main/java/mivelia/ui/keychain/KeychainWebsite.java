/*
 * Holds a website entry's name and optional URL. The node may have username and passphrase
 * children, shows both values in its tree label, and matches either value in a search.
 */
package mivelia.ui.keychain;

public class KeychainWebsite implements KeychainNodeObject {
	private String siteName = null;
	private String siteURL = null;
	private static final long serialVersionUID = 3731607111209398799L;

	public KeychainWebsite(String siteName) {
		this.siteName = siteName;
	}

	public KeychainWebsite(String siteName, String siteURL) {
		this.siteName = siteName;
		this.siteURL = siteURL;
	}

	public NodeType getNodeType() {
		return NodeType.WEBSITE;
	}

	public Boolean allowsChildren() {
		return true;
	}

	public Boolean allowsNodeType(NodeType nodeType) {
        // PASSPHRASE and USERNAME are the only allowed child types; every other type returns
        // false.
        switch (nodeType) {
            case PASSPHRASE: return true;
            case USERNAME: return true;
            default: return false;
        }
	}

	public String toString() {
		// The URL is appended in parentheses only when it is non-empty. For example, name "Mail"
		// with URL "mail.example" displays as "Mail (mail.example)", while a null or empty URL
		// shows just "Mail".
		StringBuffer string = new StringBuffer(siteName);
		if (siteURL != null && siteURL.length() > 0)
			string.append(" (").append(siteURL).append(")");
		return string.toString();
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getSiteURL() {
		return this.siteURL;
	}

	public void setSiteURL(String siteURL) {
		this.siteURL = siteURL;
	}

	public Boolean search(String keyword) {
		// Only the stored values are upper-cased, so the keyword must be passed in upper case to
		// match.
		if ((siteName != null && siteName.toUpperCase().contains(keyword)) ||
		    (siteURL != null && siteURL.toUpperCase().contains(keyword)))
			return true;

		return false;	
	}
}
