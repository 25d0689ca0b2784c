package com.renrafen.vending;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.matipay.vending";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "matipayProductionGms";
  public static final int VERSION_CODE = 600;
  public static final String VERSION_NAME = "5.4.9";
  public static final boolean XPAY_PRODUCTION = true;
  public static final String BT_VERSION_IN_WELCOME = "1";
  public static final String TR_REDIR_URL = "api.vendor.example/smart-vending-webapp/rest/ext-service/edenred-auth-access-code";
  public static final boolean PRIVACY_CONSENT_DISABLED = false;
  public static final boolean SHOULD_SEND_NEXI_USER_ID = false;
  public static final String CERTIFICATE_PIN = "sha256/BCI9MGu3jLVrfUf46xceUfw6m+ozIyTuPmRSK/kCon4=";
  public static final String TUTORIAL_LANGUAGE = "it";
  public static final String TR_AUTH_URL = "sso.eu.edenred.io";
  public static final String CERTIFICATE_PIN_2 = "sha256/x274XFtkgh8C6/JOXBeQ+4MyHN/Vi4+gR0NtScD1jpg=";
  public static final String TR_PAYM_HOST = "directpayment.eu.edenred.io";
  public static final String TR_PAYM_URL = "directpayment.eu.edenred.io/v2";
  public static final String SERVICE_USED = "gms";
  public static final boolean SINGLE_WALLET = false;
  public static final String FLAVOR_brand = "matipay";
  public static final boolean SHOULD_SHOW_FB_LOGIN = true;
  public static final String FLAVOR_environment = "production";
  public static final String PROTOCOL = "https://";
  public static final String TRUST_STORE_ASSET_NAME = "production.bks";
  public static final String BRAND = "99";
  public static final String FLAVOR_services = "gms";
  public static final boolean TAMPER_CHECK = false;
  public static final String HOST = "api.vendor.example";
  public static final String PORT = "443";
  public static final int REALM_SCHEMA_VERSION = 600;
  public static final boolean SHIELD = false;
  public static final boolean SHOULD_PERFORM_RECOVERY_ON_AUTO_LOGIN = true;
  public static final String MIN_SDK_VERSION = "AND 7.0";
}
