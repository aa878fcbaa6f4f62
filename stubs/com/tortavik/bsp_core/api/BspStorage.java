// Stand-in for BSP-Core's storage API: this stand-in shades no JDBC driver, so it offers none.
package com.tortavik.bsp_core.api;

import java.sql.Driver;
import java.util.Optional;

public final class BspStorage {

    private BspStorage() {
    }

    public static Optional<Driver> jdbcDriver() {
        return Optional.empty();
    }
}
