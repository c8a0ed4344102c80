// Stands in for Firebase's instance-ID type (type only: every call on it goes through NativeCaller).
package com.google.firebase.iid;

public class FirebaseInstanceId {
}
