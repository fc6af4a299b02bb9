// Stand-in for the host's RepoDescriptor: the repository information a sync client is given.
package org.alfresco.service.common;

public interface RepoDescriptor
{
    RepoInfo getRepositoryInfo();

    class RepoInfo
    {
        private String versionLabel;
        private String edition;
        private boolean clusterEnabled;

        public String getVersionLabel() { return versionLabel; }

        public RepoInfo setVersionLabel(String versionLabel) { this.versionLabel = versionLabel; return this; }

        public String getEdition() { return edition; }

        public RepoInfo setEdition(String edition) { this.edition = edition; return this; }

        public boolean isClusterEnabled() { return clusterEnabled; }

        public RepoInfo setClusterEnabled(boolean clusterEnabled) { this.clusterEnabled = clusterEnabled; return this; }

        @Override
        public String toString() { return "RepoInfo[versionLabel=" + versionLabel + ", edition=" + edition + ", clusterEnabled=" + clusterEnabled + "]"; }
    }
}
