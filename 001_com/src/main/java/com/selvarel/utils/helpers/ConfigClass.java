/*
 * Plain settings holder with public fields and no logic: LDAP connection and search-container
 * values, the certificate issuer and serial, a hash OID, the signing container settings, and the
 * Detached flag.
 */
package com.selvarel.utils.helpers;

public class ConfigClass {
	
	public String LdapServer;
	public String LdapPort;
	public String LdapUser;
	public String LdapPassword;
	public String LdapCertSearchDN;	
	public boolean SaveLdapSearchResult;
	
	public String LdapSearchContainerName;
	public String LdapSearchContainerPassword;
	public String LdapSearchContainerFilePath;	
	
	public String CerIssuer;
	public String CerSerial;
	
	public String HashOid;
	
	public String ContainerName;
	public String ContainerPassword;
	public String ContainerFilePath;
	
	public int Detached;
	
		

}
