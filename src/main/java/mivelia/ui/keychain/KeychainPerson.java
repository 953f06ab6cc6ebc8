package mivelia.ui.keychain;

/**
 * Holds an object for the person node in the keychain manager dialog's tree model. 
 */
public class KeychainPerson implements KeychainNodeObject
	{
	/* Variables: */
	private static final long serialVersionUID = -3843865318052502915L;
	private String personName;
	private String organization;
	private String phoneNumber;
	private String emailAddress;
	
	/**
	 * Constructs a new KeychainPerson with a given person name. 
	 * @param personName
	 */
	public KeychainPerson( String personName )
		{
		this.personName = personName;
		this.organization = null;
		this.phoneNumber = null;
		this.emailAddress = null;
		}
	
	/**
	 * Any of the four values may be null; search skips null fields.
	 */
	public KeychainPerson( String personName, String organization, String phoneNumber, String emailAddress )
		{
		this.personName = personName;
		this.organization = organization;
		this.phoneNumber = phoneNumber;
		this.emailAddress = emailAddress;
		}
	
	@Override
	public String toString()
		{ return personName; }
	
	@Override
	public Boolean allowsChildren()
		{ return true; }

	/**
	 * A person node may hold only certificate and passphrase nodes.
	 */
	@Override
	public Boolean allowsNodeType( NodeType type )
		{
		switch ( type )
			{
			case CERT:
				return true;
			case PASSPHRASE:
				return true;
			default:
				return false;
			}
		}
	
	@Override
	public NodeType getNodeType()
		{ return NodeType.PERSON; }

	/**
	 * Gets the person's name.*/
	public String getPersonName()
		{ return personName; }
	
	/** Sets the person node's name. */
	public void setPersonName( String newName )
		{ personName = newName; }
	
	/** Gets the person's organization.*/
	public String getOrganization()
		{ return organization; }
	
	/** Sets the person's organization. */
	public void setOrganization( String newOrg )
		{ organization = newOrg; }

	/** Gets the person's phone number.*/
	public String getPhoneNumber()
		{ return phoneNumber; }
	
	/** Sets the person's phone number. */
	public void setPhoneNumber( String newNum )
		{ phoneNumber = newNum; }

	/** Gets the person's email address.*/
	public String getEmailAddress()
		{ return emailAddress; }
	
	/** Sets the person's email address. */
	public void setEmailAddress( String newAddress )
		{ emailAddress = newAddress; }
	
	/**
	 * A match in any one of the four fields is enough. Only the fields are upper-cased, so the
	 * query must already be upper case.
	 */
	@Override
	public Boolean search( String query )
		{
		return (personName != null && personName.toUpperCase().contains( query )) ||
		       (organization != null && organization.toUpperCase().contains( query )) ||
		       (phoneNumber != null && phoneNumber.toUpperCase().contains( query )) ||
		       (emailAddress != null && emailAddress.toUpperCase().contains( query ));
		}
	}
