public class GameLoop extends Thread {
    public GameCanvas canvas;
    private volatile boolean running;
    private volatile boolean paused;
    
    //Delay minimo entre iterações em ms (1000 / frameDelay = FPS max )
    private final int frameDelay = 5;

    public GameLoop(GameCanvas canvas) {
        this.canvas = canvas;
        running = true;
        // Starts paused, so update() is never called until requestResume().
        paused = true;
    }

    public void run() {
        // variáveis auxiliares para cálculo de tempo
        long frameTime = System.currentTimeMillis();
        long frameStart = frameTime;

        while (running) {
            if (!paused) {
                frameStart = frameTime;
                frameTime = System.currentTimeMillis();
                long delta = (frameTime - frameStart);

                canvas.update(delta);

                // renderiza os objetos no buffer
                canvas.repaint();
                // Despeja o buffer para a tela
                canvas.serviceRepaints();

                //Libera CPU
                Thread.yield();
                
                // Aguarda pelo tempo minimo de cada frame
                while (System.currentTimeMillis() - frameTime < frameDelay) {
                    // Busy-waits rather than sleeping; with frameDelay 5, each frame takes at
                    // least 5 ms, capping updates at 200 per second.
                    Thread.yield();
                }

            } else {
                // atualiza o tempo para nao comecar o jogo com delta alto
                long pausedTime = frameTime - frameStart;
                // Refreshing frameTime while paused means the first delta after requestResume() covers
                // only the last idle pass, not the whole pause.
                frameTime = System.currentTimeMillis();
                frameStart = frameTime - pausedTime;
                Thread.yield();
            }
        }
    }

    //Pede ao gameloop que comece a atualizar
    public void requestResume() {
        paused = false;
    }

    //Pede ao GameLoop que pare a thread
    public void requestStop() {
        // The loop exits after finishing its current iteration.
        running = false;
    }
}
