package com.belrito.clients;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * Runs a client program in a folder as its user would, against one stand-in server for all the
 * tests, with SOAP on port 80 as the clients' URLs say.
 */
public class ClientRun {
	/**
	 * The compiled classes plus every jar in target/lib. The '*' is the JVM's classpath wildcard
	 * and is passed unexpanded.
	 */
	public static final String CLASSPATH = new File("target/classes").getAbsolutePath() + File.pathSeparator
			+ new File("target/lib").getAbsolutePath() + File.separator + "*";
	private static StandInServer server;
	private final File dir;
	public int exitCode;

	public ClientRun(File dir) throws Exception {
		this.dir = dir;
		synchronized (ClientRun.class) {
			// Created once per JVM and never stopped, so all test classes using ClientRun share
			// this server.
			if (server == null) server = new StandInServer(80, 0, 0);
		}
	}

	/** Starts the command, with a start script named by its file in 001_clients. */
	public Process start(String... command) throws Exception {
		// The process runs in dir, so a command naming a file here, such as a start script, is
		// made absolute first.
		if (new File(command[0]).exists()) command[0] = new File(command[0]).getAbsolutePath();
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
	}

	/** Runs the command with the given standard input, and returns what it printed. */
	public String run(String input, String... command) throws Exception {
		Process process = start(command);
		process.getOutputStream().write(input.getBytes());
		// Closing standard input ends the input, so a prompt loop that reads it stops.
		process.getOutputStream().close();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
		return output;
	}

	public String write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return name;
	}

	public String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}
}
