// Stand-in for the host's IdsEntity: a list of database ids handed to a query as its parameter.
package org.alfresco.ibatis;

import java.util.List;

public class IdsEntity
{
    private List<Long> ids;

    public List<Long> getIds() { return ids; }

    public void setIds(List<Long> ids) { this.ids = ids; }

    @Override
    public String toString() { return "IdsEntity[ids=" + ids + "]"; }
}
