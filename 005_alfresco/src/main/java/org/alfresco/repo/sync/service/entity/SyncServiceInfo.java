package org.alfresco.repo.sync.service.entity;

/**
 * Representation of Sync Service information with
 * methods to query each property
 */
public class SyncServiceInfo
{
    /**
     * These constant values match the field names id, uri and registrationDate.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_URI = "uri";
    public static final String FIELD_REGISTRATION_DATE = "registrationDate";

    private String id;
    private String uri;
    private Long registrationDate;
   
    /**
     * @param id                    the id of the sync service
     * @param uri                   the uri of the sync service
     * @param registrationDate      the date when the sync service was registered
     */
    public SyncServiceInfo(String id, String uri, Long registrationDate)
    {
        this.id = id;
        this.uri = uri;
        this.registrationDate = registrationDate;
    }
    
    /**
     * @return  the id of the sync service
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return  the uri of the sync service
     */
    public String getUri()
    {
        return uri;
    }
    
    /**
     * @return  the date when the sync service was registered
     */
    public Long getRegistrationDate()
    {
        return registrationDate;
    }

    /**
     * Only toString is overridden, so equals and hashCode stay identity-based: two instances with
     * the same id, uri and date are not equal.
     */
    @Override
    public String toString()
    {
        return "SyncServiceInfo [id=" + id +
                              ", uri=" + uri + 
                              ", registrationDate=" + registrationDate + "]";
    }
    
}
