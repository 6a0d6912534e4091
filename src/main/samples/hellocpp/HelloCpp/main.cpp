#include <iostream>

int main(int argc, char **argv)
{
    std::cout << "Hello from C++!" << std::endl;
    for (int i = 1; i < argc; i++)
        std::cout << "argument " << i << ": " << argv[i] << std::endl;
    return 0;
}
