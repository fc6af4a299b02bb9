// Stand-in for the host's authentication service: users' passwords, kept as salted SHA-256 hashes.
package org.alfresco.repo.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.repo.security.authentication.AuthenticationException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.MutableAuthenticationService;

public class AuthenticationServiceImpl implements MutableAuthenticationService
{
    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    private static String hash(String userName, char[] password)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((userName + ":").getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest(new String(password).getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean authenticationExists(String userName) { return passwords.containsKey(userName); }

    @Override
    public void createAuthentication(String userName, char[] password)
    {
        if (passwords.putIfAbsent(userName, hash(userName, password)) != null)
        {
            throw new AuthenticationException("User already exists: " + userName);
        }
    }

    @Override
    public void setAuthentication(String userName, char[] password)
    {
        if (passwords.replace(userName, hash(userName, password)) == null)
        {
            throw new AuthenticationException("User does not exist: " + userName);
        }
    }

    @Override
    public void deleteAuthentication(String userName) { passwords.remove(userName); }

    @Override
    public void authenticate(String userName, char[] password)
    {
        // The name is matched with its exact case and is hashed with the password, so a login with
        // the same name in other case fails. Alfresco by default matches user names without regard
        // to case.
        if (userName == null || password == null || !hash(userName, password).equals(passwords.get(userName)))
        {
            throw new AuthenticationException("Failed to authenticate " + userName);
        }
        AuthenticationUtil.setFullyAuthenticatedUser(userName);
    }
}
