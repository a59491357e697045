package com.norrerel.jamaica.lang;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a main class of the tests as a program on the stand-in, for what a VM reads at its start. */
final class VmRun {

    private VmRun() {
    }

    /** Answers what main printed (error output too). */
    static String run(Class<?> main, String... options) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of("../stubs/vm/vm").toAbsolutePath().toString());
        command.add("-cp");
        command.add(Path.of(main.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
        command.addAll(List.of(options));
        command.add(main.getName());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return out;
    }
}
