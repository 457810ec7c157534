/*
 * Set of DAOs for one session, built from the master's registered configs. MyAppliction keeps a
 * single session, and every DAO use in the app goes through these getters.
 */
package com.ralveto.it.gjzxApp.greendao.gen;

import com.ralveto.it.gjzxApp.db.ctmessage;
import com.ralveto.it.gjzxApp.db.rcontact;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig ctmessageDaoConfig;
    private final DaoConfig rcontactDaoConfig;

    private final ctmessageDao ctmessageDao;
    private final rcontactDao rcontactDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so the identity scope set up next belongs to this session alone; otherwise
        // sessions would share cached entities.
        ctmessageDaoConfig = daoConfigMap.get(ctmessageDao.class).clone();
        ctmessageDaoConfig.initIdentityScope(type);

        rcontactDaoConfig = daoConfigMap.get(rcontactDao.class).clone();
        rcontactDaoConfig.initIdentityScope(type);

        ctmessageDao = new ctmessageDao(ctmessageDaoConfig, this);
        rcontactDao = new rcontactDao(rcontactDaoConfig, this);

        // Registering by entity class lets the base session route its generic calls for ctmessage
        // and rcontact objects to these DAOs.
        registerDao(ctmessage.class, ctmessageDao);
        registerDao(rcontact.class, rcontactDao);
    }

    /**
     * Empties both entity caches, so later loads build fresh objects from the database.
     */
    public void clear() {
        ctmessageDaoConfig.clearIdentityScope();
        rcontactDaoConfig.clearIdentityScope();
    }

    public ctmessageDao getCtmessageDao() {
        return ctmessageDao;
    }

    public rcontactDao getRcontactDao() {
        return rcontactDao;
    }

}
