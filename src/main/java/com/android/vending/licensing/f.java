package com.android.vending.licensing;

final class f {
		
	final String c;
	
	final String d;
	
	final e a;
	
	final b e;
	
	final int b;

    private final i f;


    /**
     * Retry count, raw data and signature are kept as given for package code to read.
     */
    f(i validator, b policy, e resultHandler, int retry, String rawData, String signature) {
        this.f = validator;
        this.e = policy;
        this.a = resultHandler;
        
        this.b = retry;
        
        this.c = rawData;
        this.d = signature;
    }
        
	/**
	 * Reports a failed check to the result handler.
	 */
	final void a() {

        a.g();

	}
	
	/**
	 * Passes the response to the validator and reports its outcome to the
	 * result handler.
	 */
	final void a(i.a response, k validationData){
		f.a(response, validationData);
		// The outcome is read after the response has been handed over.
		if (f.a())
            a.f();
        else
            a.g();

	}
}
