// Stand-in for the host's client version validator. A given client version must not be below the
// minimum (dotted numbers compared part by part, missing parts count as 0). From repository version
// 5.2 on a client must give its version; older repositories accept a client that gives none.
package org.alfresco.service.common;

public class ClientVersionValidatorImpl implements ClientVersionValidator
{
    private static final String VERSION_REQUIRED_FROM = "5.2";

    private RepoDescriptor repoDescriptor;
    private String clientMinVersion;

    public void setRepoDescriptor(RepoDescriptor repoDescriptor) { this.repoDescriptor = repoDescriptor; }

    public void setClientMinVersion(String clientMinVersion) { this.clientMinVersion = clientMinVersion; }

    @Override
    public void validate(String clientVersion) throws InvalidVersionException
    {
        if (clientVersion == null || clientVersion.isBlank())
        {
            String repoVersion = repoDescriptor.getRepositoryInfo().getVersionLabel();
            if (compare(repoVersion, VERSION_REQUIRED_FROM) >= 0)
            {
                throw new InvalidVersionException("The client must give its version to repository " + repoVersion);
            }
        }
        else if (clientMinVersion != null && compare(clientVersion, clientMinVersion) < 0)
        {
            throw new InvalidVersionException("Client version " + clientVersion + " is below the minimum " + clientMinVersion);
        }
    }

    static int compare(String a, String b)
    {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0)
            {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i)
    {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
