/*
 * Runs one pass of the client API against a Vault server given as three arguments, uri, role id
 * and secret id, each required. It creates both vault-kv2 clients from one context, prints health
 * check errors, stores and reads back a secret, lists the safe's aliases and all safes, patches
 * one configuration property, prints the configuration and finally closes the session.
 */
package example;

import com.dorsadex.secretmanagement.SecretManagementContext;
import com.dorsadex.secretmanagement.client.ConfigurationDataClient;
import com.dorsadex.secretmanagement.client.SecretManagementClient;
import com.dorsadex.secretmanagement.client.SecretManagementFactory;
import com.dorsadex.secretmanagement.client.model.Secret;
import com.dorsadex.secretmanagement.exception.SecretManagementException;

import java.util.Map;

/**
 * A caller's part: arguments {@code uri roleId secretId}; see the README to run it against the
 * Vault stand-in.
 */
public class VaultExample {

    public static void main(String[] args) throws SecretManagementException {
        SecretManagementContext context = new SecretManagementContext(Map.of(
                "wf.sms.vault.uri", args[0],
                "wf.sms.vault.auth.approle.roleid", args[1],
                "wf.sms.vault.auth.approle.secretid", args[2]));
        SecretManagementClient secrets = SecretManagementFactory.getSecretManagementClient("vault-kv2", context);
        ConfigurationDataClient configuration = SecretManagementFactory.getConfigurationDataClient("vault-kv2", context);

        System.out.println("Health check errors: " + secrets.validate().getErrors());
        // The alias contains a slash, so it is stored under an escaped key but read back by its
        // original alias.
        secrets.addSecret("secret", new Secret("db/password", "s3cr3t"));
        System.out.println("Read back: " + secrets.readSecret("secret", "db/password").map(Secret::getValue).orElse(null));
        System.out.println("Aliases in safe secret: " + secrets.fetchAliases("secret"));
        System.out.println("Safes: " + secrets.safes());
        configuration.patchConfigurationData("feature.enabled", true);
        System.out.println("Configuration data: " + configuration.getConfigurationData());
        secrets.closeSession();
    }
}
