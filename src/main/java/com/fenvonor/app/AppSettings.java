package com.fenvonor.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Singleton holding the program's settings, kept in ~/.<product>/<product>.properties. The
 * product is set before the first load. The PKCS#12 password is written, encrypted, only while
 * save-password is on, and the PIN only while remember-PIN is on; otherwise both last for the
 * session.
 */
public class AppSettings {

	private static final String VERSION = "1.0";

	/** Settings that decide which key store is opened and how: a change reloads the store. */
	private static final List<String> STORE_KEYS = Arrays.asList("storeType", "pkcs12File",
			"pkcs11Name", "pkcs11Module", "slotListIndex", "certStorePath");

	private static AppSettings instance;

	private final Properties values = new Properties();
	private String product = "";
	private String pkcs12Password = "";
	private String pin = "";
	private boolean read = false;
	private boolean dirty = false;
	private boolean resetRequired = false;
	private boolean keyReloadRequired = false;

	private AppSettings() {
	}

	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	private File getFile() {
		String name = product.toLowerCase();
		return new File(System.getProperty("user.home"), "." + name + "/" + name + ".properties");
	}

	/**
	 * Reads the settings file. Values that differ from those held raise the reload flags as the
	 * setters do; the session password and PIN stay unless the file holds them.
	 */
	public void load() {
		Properties stored = new Properties();
		File file = getFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				stored.load(in);
			} catch (IOException e) {
				ErrorReporter.getInstance().log(e);
			}
		}
		for (String key : STORE_KEYS)
			set(key, stored.getProperty(key, ""));
		set("alias", stored.getProperty("alias", ""));
		if (stored.containsKey("pkcs12Password"))
			setPkcs12Password(decrypt(stored.getProperty("pkcs12Password")));
		if (stored.containsKey("pin"))
			pin = stored.getProperty("pin");
		stored.remove("pkcs12Password");
		stored.remove("pin");
		values.clear();
		values.putAll(stored);
		read = true;
		dirty = false;
	}

	/**
	 * Reads the settings file once, before a key store first needs them.
	 */
	public void prepareLoad() {
		if (!read)
			load();
	}

	/**
	 * Writes the settings when something changed since the last load or save.
	 */
	public void save() {
		if (!dirty)
			return;
		Properties stored = new Properties();
		stored.putAll(values);
		if (isSavePassword())
			stored.setProperty("pkcs12Password", encrypt(pkcs12Password));
		if (isRememberPin())
			stored.setProperty("pin", pin);
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			stored.store(out, product + " settings");
			dirty = false;
		} catch (IOException e) {
			ErrorReporter.getInstance().report(e);
		}
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	private String get(String key) {
		return values.getProperty(key, "");
	}

	private void set(String key, String value) {
		if (value.equals(get(key)))
			return;
		values.setProperty(key, value);
		dirty = true;
		if (STORE_KEYS.contains(key))
			resetRequired = keyReloadRequired = true;
		else if (key.equals("alias"))
			keyReloadRequired = true;
	}

	private boolean isOn(String key) {
		return Boolean.parseBoolean(get(key));
	}

	/**
	 * The PKCS#12 password is encrypted with a key derived from the product and the user, so the
	 * settings file does not show it in plain text.
	 */
	private Cipher cipher(int mode, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(
				(product + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private String encrypt(String text) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, 16 + data.length);
			System.arraycopy(data, 0, out, 16, data.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String text) {
		try {
			byte[] in = Base64.getDecoder().decode(text);
			byte[] data = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
			return new String(data, StandardCharsets.UTF_8);
		} catch (Exception e) {
			ErrorReporter.getInstance().log(e);
			return "";
		}
	}

	public boolean isResetRequired() {
		return resetRequired;
	}

	public void onKeyStoreLoaded() {
		resetRequired = false;
	}

	public boolean isKeyReloadRequired() {
		return keyReloadRequired;
	}

	public void onPrivateKeyLoaded() {
		keyReloadRequired = false;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getProductName() {
		return product;
	}

	public String getVersion() {
		return VERSION;
	}

	public String getVersionText() {
		return "Version " + VERSION;
	}

	public String getFooterText() {
		return "Copyright (c) Fenvonor";
	}

	public String getStoreType() {
		return get("storeType");
	}

	public void setStoreType(String storeType) {
		set("storeType", storeType);
	}

	public String getAlias() {
		return get("alias");
	}

	public void setAlias(String alias) {
		set("alias", alias);
	}

	public String getPkcs12File() {
		return get("pkcs12File");
	}

	public void setPkcs12File(String file) {
		set("pkcs12File", file);
	}

	public String getPkcs12Password() {
		return pkcs12Password;
	}

	public void setPkcs12Password(String password) {
		if (password.equals(pkcs12Password))
			return;
		pkcs12Password = password;
		dirty = resetRequired = keyReloadRequired = true;
	}

	/**
	 * The PKCS#12 password, which also opens the key entries.
	 */
	public char[] getPassword() {
		return pkcs12Password.toCharArray();
	}

	public boolean isSavePassword() {
		return isOn("savePassword");
	}

	public void setSavePassword(boolean savePassword) {
		set("savePassword", String.valueOf(savePassword));
	}

	public String getPkcs11Name() {
		return get("pkcs11Name");
	}

	public void setPkcs11Name(String name) {
		set("pkcs11Name", name);
	}

	public String getPkcs11Module() {
		return get("pkcs11Module");
	}

	public void setPkcs11Module(String module) {
		set("pkcs11Module", module);
	}

	public String getSlotListIndex() {
		return get("slotListIndex");
	}

	public void setSlotListIndex(String index) {
		set("slotListIndex", index);
	}

	public String getCertStorePath() {
		return get("certStorePath");
	}

	public void setCertStorePath(String path) {
		set("certStorePath", path);
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		if (pin.equals(this.pin))
			return;
		this.pin = pin;
		dirty = true;
	}

	public boolean isRememberPin() {
		return isOn("rememberPin");
	}

	public boolean isConsoleMode() {
		return isOn("consoleMode");
	}

	public boolean isUsePkcs11Engine() {
		return isOn("usePkcs11Engine");
	}

	public String getSignerPemPath() {
		return get("signerPemPath");
	}

	public void setSignerPemPath(String path) {
		set("signerPemPath", path);
	}

	public void setCaPemPath(String path) {
		set("caPemPath", path);
	}

	public void setEnginePath(String path) {
		set("enginePath", path);
	}

	public void setEngineKeyId(String keyId) {
		set("engineKeyId", keyId);
	}

	public String getLocation() {
		return get("location");
	}

	public void setLocation(String location) {
		set("location", location);
	}

	public String getReason() {
		return get("reason");
	}

	public void setReason(String reason) {
		set("reason", reason);
	}

	public String getContact() {
		return get("contact");
	}

	public void setContact(String contact) {
		set("contact", contact);
	}

	public String getRectangle() {
		return get("rectangle");
	}

	public void setRectangle(String rectangle) {
		set("rectangle", rectangle);
	}

	public String getPage() {
		return get("page");
	}

	public void setPage(String page) {
		set("page", page);
	}

	public String getImagePath() {
		return get("imagePath");
	}

	public void setImagePath(String path) {
		set("imagePath", path);
	}

	public String getTemplate() {
		return get("template");
	}

	public void setTemplate(String template) {
		set("template", template);
	}
}
