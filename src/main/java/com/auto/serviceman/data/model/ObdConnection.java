/*
 * Wraps one connection object given at construction and exposes it read-only.
 */
package com.auto.serviceman.data.model;

import com.b.a.a.a.g;

public class ObdConnection {

    private g connection;

    public ObdConnection(g connection) {
        this.connection=connection;
    }

    public g getConnection() {
        return connection;
    }

}
