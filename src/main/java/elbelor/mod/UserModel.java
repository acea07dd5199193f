/*
 * Holds a user's data: id, password, role, name, group, certificate DN map, password expiry fields
 * and session id. Values are set through constructors or setters and read back through getters.
 * The only check done is the role parsing in the string-role constructor. dns2str and str2dns turn
 * the DN map into one delimited string and back.
 */
package elbelor.mod;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserModel {
    /**
     * The constants are lowercase so that the string constructor can match a lowercased role name
     * with valueOf.
     */
    public enum Role {reader, doctor, admin}
 
    protected static Logger log = LoggerFactory.getLogger(UserModel.class);
    private String sessionId;
    private String id;
    private String pw;
    private Role role;
    private String name;
    private String group;
    /**
     * Starts as an empty map, but both full constructors replace it with the caller's map
     * reference, which is then shared and may be null; containsDN is the only member here that
     * checks for null.
     */
    private Map<String,String> mapDns = new HashMap<>();
    private int pw_expiration = 0;
    /**
     * Only set_pw_expired and the copy constructor change this, so after either full constructor
     * it stays false.
     */
    private Boolean pw_expired = false;
    private LocalDateTime expirationDate;
    
    public String getSessionId() {
        return sessionId;
    }

    public String getId() {
        return id;
    }

    public String getPw() {
        return pw;
    }

    public Role getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }
    
    /**
     * Returns the held map itself, so changes the caller makes show up in this user.
     */
    public Map<String,String> getCertDNs() {
        return mapDns;
    }
    
    public Boolean is_pw_expired() {
        return pw_expired;
    }
    
    public void set_pw_expired(Boolean pw_expired) {
        this.pw_expired = pw_expired;
    }
    
    public int get_pw_expiration() {
        return pw_expiration;
    }
    
    public void set_pw_expiration(int day) {
        this.pw_expiration = day;
    }
    
	public void setCertDNs(Map<String, String> dns) {
		// Copies the entries into the current map instead of keeping the dns reference. Because
		// the map is cleared first, passing this user's own map empties it and copies nothing.
		mapDns.clear();
		for (String dn : dns.keySet())
		    mapDns.put(dn, dns.get(dn));
	}
	    
	public void setSessionId(String s) {
		sessionId = s;
	}

    public void setId(String s) {
        id = s;
    }

    public void setPw(String s) {
        pw = s;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public void setName(String s) {
        name = s;
    }

    public void setGroup(String s) {
        group = s;
    }
    
	public LocalDateTime getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(LocalDateTime expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	public boolean containsDN(String dn) {
	    if(mapDns == null) return false;
	    return mapDns.containsKey(dn);
	}
	
	public UserModel() {        
	}
	
	/**
	 * The DN entries go into this object's own new map through setCertDNs, so the copy does not
	 * share the source map.
	 */
	public UserModel(UserModel user) {
		sessionId = user.sessionId;
		id = user.id;
		pw = user.pw;
		name = user.name;
		group = user.group;
		role = user.role;
		setCertDNs(user.mapDns);
		pw_expired = user.is_pw_expired();
		pw_expiration = user.get_pw_expiration();
	}
	
    public UserModel(String sessionId, String id, String pw, String role, String name, String group, Map<String,String> mapDns, int pw_expiration) {
        this.sessionId = sessionId;
        this.id = id;
        this.pw = pw;
        this.name = name;
        this.group = group;
        try {
            // Lowercases the name before lookup, so Doctor and ADMIN map to doctor and admin. An
            // unknown name, or a null role whose toLowerCase throws, falls back to reader with a
            // warning.
            this.role = Role.valueOf(role.toLowerCase());
        }
        catch(Exception e) {
            log.warn("UserModel wrong role : {}. set role to 'READER'", role);
            this.role = Role.reader;
        }
        this.mapDns = mapDns;
        this.pw_expiration = pw_expiration;
    }
    
    public UserModel(String sessionId, String id, String pw, Role role, String name, String group, Map<String,String> mapDns, int pw_expiration) {
        this.sessionId = sessionId;
        this.id = id;
        this.pw = pw;
        this.name = name;
        this.group = group;
        this.role=role;
        this.mapDns = mapDns;
        this.pw_expiration = pw_expiration;
    }    
    
	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(",");
		sj.add(String.format("id=%s", id));
		// The password is masked as **** whenever it is set, and printed as null only when absent.
		sj.add(String.format("pw=%s", pw == null ? null : "****")); 
		sj.add(String.format("name=%s", name));
		sj.add(String.format("group=%s", group));
		sj.add(String.format("role=%s", role));
		sj.add(String.format("sessionId=%s", sessionId));
		sj.add(String.format("dns=%s", mapDns.toString()));
		sj.add(String.format("pwExpiration=%d", pw_expiration));
		
		return sj.toString();
	}
	
    /**
     * Example: the map {CN=a: x} gives CN=a[PAIRS]x. Entries are joined with [SEP] in the map's
     * iteration order, and an empty map gives an empty string.
     */
    public static String dns2str(UserModel user) {
        StringJoiner sj = new StringJoiner("[SEP]");
        Map<String,String> dns = user.getCertDNs();
        for (String dn : dns.keySet()) {
            sj.add(String.format("%s[PAIRS]%s", dn, dns.get(dn)));
        }        
        return sj.toString();
    }

	// dns2str 에서 만든 문자열의 "[SEP]", "[PAIRS]" 구분자를 그대로 분리한다.
	public static HashMap<String,String> str2dns(String strDNs) {
	    // Returns null, not an empty map, for null or blank input.
	    if (strDNs==null || strDNs.isBlank())
	        return null;
	    HashMap<String,String> dns = new HashMap<>();
	    String[] splitDNs = strDNs.split("\\[SEP\\]");
	    for (String oneDNs : splitDNs) {
	        String splitDN[] = oneDNs.split("\\[PAIRS\\]");
	        // Pieces that do not split into exactly two parts are skipped. For example, k[PAIRS]
	        // yields only k because String.split drops trailing empty strings, and a DN or value
	        // that contains a delimiter splits into too many parts.
	        if (splitDN.length==2)
	            dns.put(splitDN[0], splitDN[1]);
	    }
	    return dns;
	}
}
