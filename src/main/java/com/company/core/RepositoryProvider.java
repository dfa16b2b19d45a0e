package com.company.core;

import com.company.core.data.SessionFactory;
import com.company.core.util.RepositoryUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import jakarta.annotation.PreDestroy;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.stereotype.Component;

/**
 * Repositories are folders: the rows live in an H2 database file in the folder, one data source
 * per folder.
 */
@Component
public class RepositoryProvider {

    /**
     * Enough for the download and recovery workers of a job to work at once.
     */
    private static final int MAX_CONNECTIONS = 64;

    /**
     * Keyed by absolute path, so a relative and an absolute name of one folder share a pool.
     */
    private final Map<String, JdbcConnectionPool> dataSources = new ConcurrentHashMap<>();

    /**
     * Every repository here is a folder of the SaaS kind, where a blob is stored whole under its
     * row.
     */
    public boolean isSaaS(SessionFactory<?, ?> sessionFactory) {
        // True whenever the session has a non-empty repository path.
        return StringUtils.notEmpty(RepositoryUtil.getRepositoryPath(sessionFactory));
    }

    public DataSource getDataSource(String repositoryPath) {
        if (repositoryPath == null || repositoryPath.isEmpty()) {
            throw CommonException.build("No repository in the request");
        }
        // Made absolute so that "repo" and the full path of the same folder give one key.
        File folder = new File(repositoryPath).getAbsoluteFile();
        // computeIfAbsent makes one pool per folder even with concurrent callers, and the folder
        // is created only on first use.
        return dataSources.computeIfAbsent(folder.getPath(), path -> {
            folder.mkdirs();
            // The database is named "repository" inside the folder; H2 adds its own file
            // extension.
            JdbcConnectionPool pool = JdbcConnectionPool.create("jdbc:h2:file:" + path + "/repository", "sa", "");
            pool.setMaxConnections(MAX_CONNECTIONS);
            return pool;
        });
    }

    /**
     * Closes the repositories with the Spring context, so that H2 writes all to the files then
     * rather than from its own exit hook.
     */
    @PreDestroy
    public void close() {
        dataSources.values().forEach(JdbcConnectionPool::dispose);
    }
}
