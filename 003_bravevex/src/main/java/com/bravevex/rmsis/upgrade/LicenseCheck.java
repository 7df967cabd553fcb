/*
 * Runs as a Liquibase custom precondition that lets a migration proceed only when the stored
 * license permits it. The newest license row must parse into a valid key with a matching passcode.
 * If that key limits support, support must not have expired, unless the `currentBuild` tag already
 * exists in the database. With no license row, it passes only while there are no active users.
 * `systemCode` and `currentBuild` must be set before `check` runs, and every refusal reaches
 * Liquibase as a `CustomPreconditionErrorException`.
 */
package com.bravevex.rmsis.upgrade;

import com.bravevex.rmsis.license.KeyParser;
import com.bravevex.rmsis.license.LicenseKey;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.CustomPreconditionErrorException;
import liquibase.exception.CustomPreconditionFailedException;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.precondition.CustomPrecondition;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseCheck implements CustomPrecondition {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Identifies this installation; used both to parse the license key and to verify its passcode.
     */
    private String systemCode;
    /**
     * Database tag name for the build being installed; a tag that already exists skips the
     * support-expiry test.
     */
    private String currentBuild;

    public LicenseCheck() {
    }

    public String getSystemCode() {
        return systemCode;
    }

    public String getCurrentBuild() {
        return currentBuild;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public void setCurrentBuild(String currentBuild) {
        this.currentBuild = currentBuild;
    }

    @Override
    public void check(Database database) throws CustomPreconditionFailedException, CustomPreconditionErrorException {
        try {
            // Sorting by id descending makes the first returned row the license with the highest
            // id, which is the only one examined.
            SqlStatement statement = new RawSqlStatement("select * from license l order by l.id desc");
            SqlStatement usersStatement;

            // PostgreSQL compares `remove` with a boolean literal, while the other databases
            // compare it with numeric 0.
            if (database.getShortName().equals("postgresql")) {
                usersStatement = new RawSqlStatement("select count(ru.id) from rmsis_user ru where ru.status=1 and ru.remove=false");
            } else {
                usersStatement = new RawSqlStatement("select count(ru.id) from rmsis_user ru where ru.status=1 and ru.remove=0");
            }

            // The JDBC executor bound to this database runs both queries on the connection
            // Liquibase is migrating.
            Executor executor = (Executor) Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc",
                    database);

            Map<String, ?> license = null;
            List<Map<String, ?>> licenseList = executor.queryForList(statement);
            // A null or empty result leaves `license` null, which sends control to the no-license
            // branch below.
            if (!(licenseList == null || licenseList.isEmpty())) {
                license = licenseList.get(0);
            }
            // Counts users with status 1 that are not removed; the count feeds `KeyParser` and
            // also detects existing data without a license.
            long usersCount = executor.queryForLong(usersStatement);
            if (license != null) {
                KeyParser parser = new KeyParser(((String) license.get("NAME")), systemCode, usersCount);
                LicenseKey licenseKey = parser.getLicenseKey();
                if (licenseKey != null && licenseKey.isLicenseValid() && KeyParser.isValidPasscode(systemCode, (String) license.get("NAME"),
                        ((String) license.get("PASSCODE")))) {
                    // A key without time-limited support passes at once, with no expiry or tag
                    // check.
                    if (!licenseKey.isSupportTimeLimited()) {
                        LOGGER.error("License Support is not limited (Special Plan)");
                        return;
                    }
                    if (licenseKey.getSupportExpiryDate() != null) {
                        // Support expiry only matters when upgrading to a build not yet tagged in the database
                        if (database.doesTagExist(currentBuild)) {
                            return;
                        }
                        // The expiry is converted to a calendar date in the JVM's default zone.
                        // Support ending on day D still passes on D and fails from D+1.
                        LocalDate licenseExpiry = licenseKey.getSupportExpiryDate().toInstant()
                                .atZone(ZoneId.systemDefault()).toLocalDate();
                        LocalDate today = LocalDate.now();
                        if (today.isAfter(licenseExpiry)) {
                            throw new CustomPreconditionFailedException(
                                    "License Problem: License Support Expired");
                        }
                    } else {
                        throw new CustomPreconditionFailedException(
                                "License Problem: Invalid Support Expiry date");
                    }
                } else {
                    throw new CustomPreconditionFailedException(
                            "License Problem: Invalid License");
                }
            } else {
                // With no license row, an empty user table is treated as a fresh install and
                // passes. Any active user makes the check fail.
                if (usersCount > 0L) {
                    throw new CustomPreconditionFailedException(
                            "License Problem: data without license");
                }
            }
        } catch (CustomPreconditionFailedException ce) {
            throw new CustomPreconditionErrorException(
                    "Invalid License Problem", ce);
        } catch (DatabaseException e) {
            throw new CustomPreconditionErrorException("Couldn't read license", e);
        } catch (Exception e) {
            throw new CustomPreconditionErrorException("An error occurred: ", e);
        }
    }
}
