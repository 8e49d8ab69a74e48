/*
 * Serializable user record with public contact, account, sort and five free attribute fields, plus
 * a password held only in encoded form. The stored password code has two formats: "salt:hash" in
 * Base64 from PBKDF2WithHmacSHA256, or a legacy decimal String.hashCode value. setPassword and the
 * four-argument constructor encode plaintext with a fresh salt. setPasswordCode and the copy paths
 * store an existing code verbatim, and checkPassword detects the format by the colon.
 */
package net.brirozo.bpm.resource.api;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class User implements Serializable
{
	public static final long serialVersionUID = 1L;

	public User(){
		// Without a given password, the legacy hash-code form of the empty string is stored, so
		// checkPassword accepts an empty input until a real password is set.
		this.password = String.valueOf("".hashCode());
	}
	public User(String id, String name)
	{
		this.id = id;
		this.name = name;
		this.password = String.valueOf("".hashCode());
		this.email = "";
	}

	public User(String id, String name,Integer sortId)
	{
		this.id = id;
		this.name = name;
		this.password = String.valueOf("".hashCode());
		this.email = "";		
		this.sortId = sortId;
	}
	
	public User(String id, String name, String password, String email)
	{
		this.id = id;
		this.name = name;
		// Each call draws a new random salt, so the same plaintext gives a different code every
		// time.
		this.password = encodePassword(password, null);
		this.email = email;

	}

	public String id;
	public String name;
	public String email;
	protected String password;
	public String tel;
	public String mobile;
	
	public String accountId;
	public String accountShortName;
	/**
	 * Defaults to 0, but the three-argument constructor and setSortId can replace it with null.
	 */
	public Integer sortId = 0;

	public String attr1;
	public String attr2;
	public String attr3;
	public String attr4;
	public String attr5;

	public Object clone()
	{
		// The constructor treats its third argument as plaintext and encodes it, so it yields a
		// hash of the already-encoded code and costs one PBKDF2 run.
		User ret = new User(this.id, this.name, this.password, this.email);
		// Overwrites that re-encoded value with the original code so the clone's checkPassword
		// accepts the same inputs.
		ret.password = this.password;
		ret.tel = this.tel;
		ret.mobile = this.mobile;
		ret.accountId = this.accountId;
		ret.accountShortName = this.accountShortName;
		ret.sortId = this.sortId;
		ret.attr1 = this.attr1;
		ret.attr2 = this.attr2;
		ret.attr3 = this.attr3;
		ret.attr4 = this.attr4;
		ret.attr5 = this.attr5;
		return ret;
	}

	public User(User user)
	{
		this.id = user.getId();
		this.name = user.getName();
		this.email = user.getEmail();
		// Copies the encoded code directly, with no re-encoding, so the copy verifies the same
		// passwords.
		this.password = user.getPasswordCode();
		this.tel = user.getTel();
		this.mobile = user.getMobile();
		this.accountId = user.getAccountId();
		this.accountShortName = user.getAccountShortName();
		this.sortId = user.getSortId();
		this.attr1 = user.attr1;
		this.attr2 = user.attr2;
		this.attr3 = user.attr3;
		this.attr4 = user.attr4;
		this.attr5 = user.attr5;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setId(String string)
	{
		id = string;
	}

	public void setName(String string)
	{
		name = string;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String string)
	{
		email = string;
	}
	public void setPassword(String string)
	{
		this.password = encodePassword(string, null);
	}
	/**
	 * Stores a code already in one of the two formats, such as one read back from getPasswordCode.
	 * Plaintext passed here would later be treated as a legacy code.
	 */
	public void setPasswordCode(String string)
	{
		this.password = string;
	}
	public boolean checkPassword(String input)
	{
		if (input == null){
			return false;
		}
		else if (this.password.indexOf(':') > 0){
			byte[] salt = Base64.getDecoder().decode(this.password.substring(0, this.password.indexOf(':')));
			// Re-encodes the input with the stored salt and compares the whole "salt:hash" strings
			// byte by byte.
			return MessageDigest.isEqual(encodePassword(input, salt).getBytes(), this.password.getBytes());
		}
		else{
			// 旧版本保存的密码码(hashCode)
			int inputCode = input.hashCode();
			// A stored code that is neither salted nor a decimal int makes parseInt throw
			// NumberFormatException.
			int passwordCode = Integer.parseInt(this.password);
			if (inputCode == passwordCode){
				return true;
			}
			else{
				return false;
			}
		}
	}
	public String getPasswordCode()
	{
		return this.password;
	}

	/**
	 * 密码码: "盐:散列"(Base64), 散列为 PBKDF2WithHmacSHA256。
	 * @param salt 为 null 时取新的随机盐
	 */
	private static String encodePassword(String password, byte[] salt)
	{
		if (salt == null){
			// 16 salt bytes encode to 24 Base64 characters and the 256-bit hash to 44, so a new
			// code is 69 characters including the colon.
			salt = new byte[16];
			new SecureRandom().nextBytes(salt);
		}
		try{
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
		}
		catch (GeneralSecurityException e){
			// Wraps the checked exception as unchecked, so callers of setPassword and the
			// constructors need no handler. A null password throws NullPointerException earlier,
			// at toCharArray.
			throw new IllegalStateException(e);
		}
	}



	public String getMobile()
	{
		return mobile;
	}

	public String getTel()
	{
		return tel;
	}
	public void setMobile(String string)
	{
		mobile = string;
	}
	public void setTel(String string)
	{
		tel = string;
	}

	public String getAttr1()
	{
		return attr1;
	}

	public String getAttr2()
	{
		return attr2;
	}

	public String getAttr3()
	{
		return attr3;
	}

	public String getAttr4()
	{
		return attr4;
	}

	public String getAttr5()
	{
		return attr5;
	}

	public void setAttr1(String string)
	{
		attr1 = string;
	}

	public void setAttr2(String string)
	{
		attr2 = string;
	}

	public void setAttr3(String string)
	{
		attr3 = string;
	}

	public void setAttr4(String string)
	{
		attr4 = string;
	}

	public void setAttr5(String string)
	{
		attr5 = string;
	}
	
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getAccountShortName() {
		return accountShortName;
	}
	public void setAccountShortName(String accountShortName) {
		this.accountShortName = accountShortName;
	}
	
	public Integer getSortId() {
		return sortId;
	}
	public void setSortId(Integer sortId) {
		this.sortId = sortId;
	}

}
