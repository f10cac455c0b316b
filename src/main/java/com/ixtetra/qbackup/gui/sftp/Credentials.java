/*
 * Mutable holder for a user name, password and key passphrase. SftpAuthenticator keeps one across
 * attempts and overwrites its fields from prompts; SftpLoginDialog returns one with a null
 * passphrase.
 */
package com.ixtetra.qbackup.gui.sftp;

class Credentials {

    private String user;
    private String password;
    private String passphrase;

    Credentials(String user, String password, String passphrase) {
        this.user = user;
        this.password = password;
        this.passphrase = passphrase;
    }

    String getUser() {
        return user;
    }

    void setUser(String user) {
        this.user = user;
    }

    String getPassword() {
        return password;
    }

    void setPassword(String password) {
        this.password = password;
    }

    String getPassphrase() {
        return passphrase;
    }

    void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }
}
