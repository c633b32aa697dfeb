// Stand-in for the payment SDK's REST client (billing is not rebuilt): the client a request reports for.
package com.cashfree.pg.data.remote.rest;

public class CFRestImpl {
}
