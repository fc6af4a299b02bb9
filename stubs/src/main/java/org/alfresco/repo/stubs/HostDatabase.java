// Stand-in for the host's database: an embedded in-memory H2 database of its own per instance, holding
// only the host tables and columns that the parts' SQL reads. It is kept as the host keeps it: each
// committed transaction that changed nodes adds an alf_transaction row (its id and commit time), and
// each node created or changed has an alf_node row (its uuid, type and last transaction), removed when
// the node is deleted. Changes made before this bean starts are not recorded.
package org.alfresco.repo.stubs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.util.GUID;
import org.h2.jdbcx.JdbcDataSource;

public class HostDatabase extends JdbcDataSource implements TransactionServiceImpl.CommitHook
{
    private static final long serialVersionUID = 1L;
    private transient TransactionServiceImpl transactionService;
    private transient NodeService nodeService;
    private transient QNameDAO qnameDAO;

    public HostDatabase()
    {
        setURL("jdbc:h2:mem:repo-" + GUID.generate() + ";DB_CLOSE_DELAY=-1");
    }

    public void setTransactionService(TransactionServiceImpl transactionService) { this.transactionService = transactionService; }

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }

    public void setQnameDAO(QNameDAO qnameDAO) { this.qnameDAO = qnameDAO; }

    public void init() throws SQLException
    {
        try (Connection c = getConnection(); Statement s = c.createStatement())
        {
            s.execute("create table alf_transaction (id bigint auto_increment primary key, change_txn_id varchar(64) not null,"
                    + " commit_time_ms bigint not null)");
            s.execute("create table alf_node (uuid varchar(64) primary key, type_qname_id bigint not null, transaction_id bigint not null)");
        }
        transactionService.addCommitHook(this);
    }

    public void shutdown() throws SQLException
    {
        try (Connection c = getConnection(); Statement s = c.createStatement())
        {
            s.execute("shutdown");
        }
    }

    @Override
    public void committed(TransactionServiceImpl.Txn txn)
    {
        try (Connection c = getConnection())
        {
            long txnId;
            try (PreparedStatement insert = c.prepareStatement("insert into alf_transaction (change_txn_id, commit_time_ms) values (?, ?)",
                    Statement.RETURN_GENERATED_KEYS))
            {
                insert.setString(1, txn.getId());
                insert.setLong(2, txn.getCommitTimeMs());
                insert.executeUpdate();
                try (ResultSet keys = insert.getGeneratedKeys())
                {
                    keys.next();
                    txnId = keys.getLong(1);
                }
            }
            try (PreparedStatement merge = c.prepareStatement("merge into alf_node (uuid, type_qname_id, transaction_id) key (uuid) values (?, ?, ?)");
                    PreparedStatement delete = c.prepareStatement("delete from alf_node where uuid = ?"))
            {
                for (NodeRef node : txn.getChangedNodes())
                {
                    if (nodeService.exists(node))
                    {
                        merge.setString(1, node.getId());
                        merge.setLong(2, qnameDAO.convertQNamesToIds(Collections.singleton(nodeService.getType(node)), true).iterator().next());
                        merge.setLong(3, txnId);
                        merge.executeUpdate();
                    }
                }
                for (NodeRef node : txn.getDeletedNodes())
                {
                    delete.setString(1, node.getId());
                    delete.executeUpdate();
                }
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not record transaction " + txn.getId(), e);
        }
    }
}
