package ojcrtest;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Credentials;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import oracle.jcr.OracleRepository;
import oracle.jcr.OracleRepositoryFactory;
import oracle.jcr.xdb.XDBRepositoryConfiguration;
import oracle.jdbc.pool.OracleDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;

/**
 * Each test gets a repository on a database stand-in of its own, and its
 * sessions are logged out afterwards.
 */
abstract class RepositoryFixture {

    protected OracleDataSource dataSource;
    protected XDBRepositoryConfiguration configuration;
    protected OracleRepository repository;
    private final List<Session> sessions = new ArrayList<>();

    @BeforeEach
    void createRepository(TestInfo info) throws Exception {
        dataSource = new OracleDataSource();
        dataSource.setURL("jdbc:oracle:thin:@localhost:1521:"
            + info.getTestClass().get().getSimpleName() + "_" + info.getTestMethod().get().getName());
        configuration = new XDBRepositoryConfiguration();
        configuration.setDataSource(dataSource);
        repository = OracleRepositoryFactory.createOracleRepository(configuration);
    }

    @AfterEach
    void logout() {
        for (Session session : sessions) {
            if (session.isLive()) {
                session.logout();
            }
        }
    }

    protected Session login(String user) throws Exception {
        return login(new SimpleCredentials(user, user.equals("scott") ? "tiger".toCharArray() : user.toCharArray()));
    }

    protected Session login(Credentials credentials) throws Exception {
        Session session = repository.login(credentials);
        sessions.add(session);
        return session;
    }
}
