package com.sybelio.network.api;

/** Stand-in for the maker's network library (not served by any registry): base class of parsed API replies. */
public class ApiResponseData {
}
