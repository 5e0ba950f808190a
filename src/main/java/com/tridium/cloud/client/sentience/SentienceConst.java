/*
 * Shared constants for the cloud client: per-environment endpoint settings, relative API paths,
 * field key names, challenge and signing algorithm names, system id parts and HTTP header values.
 * As interface fields they are implicitly public static final. All are compile-time constants
 * except SENT_TOKEN_LIFETIME, a BRelTime built when the interface initializes.
 */
package com.tridium.cloud.client.sentience;

import javax.baja.sys.BRelTime;

/**
 * Constants for cloud communications.
 *
 */
public interface SentienceConst
{
  /**
   * Three endpoint groups follow, prefixed OLD_QA, QA and DAT, each with an app name, domain,
   * identity provider endpoint, API endpoint, directory instance base and resource id; only the
   * first two also carry a web endpoint.
   */
  String OLD_QA_GLOBAL_IDENTITY_PROVIDER_APP_NAME = "alpha-idp-app";
  String OLD_QA_GLOBAL_IDENTITY_PROVIDER_DOMAIN = "azurewebsites.net";
  String OLD_QA_GLOBAL_IDENTITY_PROVIDER_ENDPOINT = "https://idp-legacy.alpha.example";
  String OLD_QA_GLOBAL_IDENTITY_PROVIDER_WEB_ENDPOINT = "http://idp-legacy-web.alpha.example";
  String OLD_QA_GLOBAL_API_ENDPOINT = "https://api-legacy.alpha.example";
  String OLD_QA_AZURE_ACTIVE_DIRECTORY_INSTANCE_BASE = "https://login.windows.net/";
  String OLD_QA_GLOBAL_RESOURCE_ID = "http://api-legacy-web.alpha.example";

  String QA_GLOBAL_IDENTITY_PROVIDER_APP_NAME = "alpha-idp-app";
  String QA_GLOBAL_IDENTITY_PROVIDER_DOMAIN = "vendor.example";
  String QA_GLOBAL_IDENTITY_PROVIDER_ENDPOINT = "https://idp.alpha.vendor.example";
  String QA_GLOBAL_IDENTITY_PROVIDER_WEB_ENDPOINT = "http://idp-legacy-web.alpha.example";
  String QA_GLOBAL_API_ENDPOINT = "https://api.alpha.vendor.example";
  String QA_AZURE_ACTIVE_DIRECTORY_INSTANCE_BASE = "https://login.windows.net/";
  String QA_GLOBAL_RESOURCE_ID = "http://api.alpha-web.vendor.example";

  String DAT_GLOBAL_IDENTITY_PROVIDER_APP_NAME = "beta-idp-app";
  String DAT_GLOBAL_IDENTITY_PROVIDER_DOMAIN = "vendor.example";
  String DAT_GLOBAL_IDENTITY_PROVIDER_ENDPOINT = "https://idp.beta.vendor.example";
  String DAT_GLOBAL_API_ENDPOINT = "https://api.beta.vendor.example";
  String DAT_AZURE_ACTIVE_DIRECTORY_INSTANCE_BASE = "https://login.windows.net/";
  String DAT_GLOBAL_RESOURCE_ID = "http://api.beta-web.vendor.example";

  /**
   * Holds one %s placeholder, so it is a format pattern rather than a usable path until filled in
   * with String.format.
   */
  String BatchImportApi = "/api/systems/systemtypes/%s/batchimport";
  String SystemConnectionApi = "/api/system/connections";

  String RpkChallengeApi = "/api/authentication/rpkchallenge";
  String RpkChallengeResponseApi = "/api/authentication/rpkchallengeresponse";

  String SYSTEM_TYPE = "SystemType";
  String SYSTEM_ID = "SystemId";
  String SYSTEM_PUBLIC_KEY = "SystemPublicKey";
  String SYSTEM_OWNERSHIP_CODE = "SystemOwnershipCode";
  String SYSTEM_META_DATA = "SystemMetadata";
  String USER = "User";
  String FACTORY_SYSTEM_REGISTRATION_RESULTS = "FactorySystemRegistrationResults";
  String IS_IMPORT_SUCCESSFUL = "IsImportSuccessful";
  String IS_BATCH_IMPORT_SUCCESS = "IsBatchImportSuccess";
  String OWNERSHIP_CODE = "OwnershipCode";
  String TENANT_NAME = "TenantName";
  String SYSTEM_GUID = "SystemGuid";
  String RESULT = "Result";
  String IS_SUCCESS = "IsSucess";
  String ERROR_MESSAGE = "ErrorMessage";
  String CHALLENGE_STRING = "ChallengeString";
  String CHALLENGE_RESPONSE_API_URL = "ChallengeResponseApiUrl";

  int CHALLENGE_LENGTH = 32;
  int CHALLENGE_SALT_LENGTH = 8;

  String CLIENT_RANDOM = "ClientRandom";
  String CLIENT_RANDOM_SIGNATURE = "ClientRandomSignature";
  String IDENTITY_JWT = "IdentityJwt";
  BRelTime SENT_TOKEN_LIFETIME = BRelTime.makeMinutes(10);

  /**
   * Standard Java cryptography names for the signature algorithm, the key factory and the elliptic
   * curve used for the challenge.
   */
  String RPK_CHALLENGE_SIGNING_ALGORITHM_NAME = "SHA256withECDSA";
  String RPK_CHALLENGE_KEY_FACTORY_ALGORITHM_NAME = "ECDSA";
  String RPK_CHALLENGE_EC_CURVE_SPEC_NAME = "P-256";

  String IDENTITY_JWT_ALGORITHM = "RS256";
  String RPK_CHALLENGE_HSM_ALGORITHM_NAME = "SHA256WITHECDSA.NiagaraHsm";

  String SYSTEM_TYPE_ATTR = "systemType";
  String NIAGARA_SYSTEM_TYPE = "n4-station";

  int SYSTEM_OWNERSHIP_CODE_LEN = 24;

  String SENTIENCE_PUBLIC_KEY_NAME = "sentiencepub";
  String SENTIENCE_PRIVATE_KEY_NAME = "sentience";

  String SYSTEM_CLASS_ENV_VAR_NAME = "cloud_id_systemClass";
  /**
   * BSentienceDevTestComponent.makeSystemId joins this prefix, the station name and a test host id
   * with the separator, e.g. station Lobby gives N4:Lobby:Tst-1A2B-3C4D-5E6F-7081.
   */
  String NIAGARA_SYSTEM_ID_PREFIX = "N4";
  String GUID_SYSTEM_ID_PREFIX = "GUID";
  String UNKNOWN_SYSTEM_ID_PREFIX = "unknown";
  /**
   * getSafeStationNameFromSystemId splits on this value; ':' is not a regex metacharacter, so
   * String.split treats it literally and N4:Lobby:Tst-... yields Lobby at index 1.
   */
  String NIAGARA_SYSTEM_ID_SEPARATOR = ":";
  String PUBLIC_KEY_SUFFIX = "pub";
  /**
   * A test id from makeSystemId is 27 characters plus the station name, or 33 with the TITAN
   * marker, so station names longer than 23 or 17 characters give ids past this limit.
   */
  int SYSTEM_ID_MAX_LENGTH = 50;

  /** The number of years a pair of keygen keys is valid for */
  int KEY_DURATION_YEARS = 20;

  String HDR_ACCEPT = "Accept";
  String HDR_AUTHORIZATION = "Authorization";
  String MEDIA_TYPE_APP_JSON = "application/json";
}
